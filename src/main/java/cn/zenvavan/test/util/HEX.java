package cn.zenvavan.test.util;

public class HEX {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte as two hex digits followed by sep, e.g. {0x0a, 0xff} with ':' gives "0A:FF:".
	 */
	public static String bytesToHex(byte[] bytes, char sep) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]).append(sep);
		}
		return sb.toString();
	}
}
