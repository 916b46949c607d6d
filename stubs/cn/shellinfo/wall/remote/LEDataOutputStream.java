/*
 * Stand-in for cn.shellinfo.wall's little-endian output stream (a library no registry serves).
 * Numbers are written low byte first; a string is its UTF-8 length as an int, then its bytes.
 */
package cn.shellinfo.wall.remote;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class LEDataOutputStream {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void write(byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}

	public void writeByte(int b) {
		out.write(b);
	}

	public void writeInt(int v) {
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
	}

	public void writeString(String s) {
		byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
		writeInt(bytes.length);
		write(bytes);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
