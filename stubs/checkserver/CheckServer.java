/*
 * Stand-in for the terminal maker's check server, which ToolsUtil.ckeck2Server contacts and which
 * cannot be had here. It serves two ports on this machine:
 * - an echo port: it reads one frame as ckeck2Server sends it (header, type, random int, hash,
 *   length, payload; numbers little-endian) and sends back exactly the bytes it received;
 * - an HTTP port: a GET is answered 200 with a small page.
 *
 * Start it in-process with start(addr, echoPort, httpPort), or from the command line:
 *   java -cp target/classes checkserver.CheckServer [echoPort] [httpPort]
 */
package checkserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class CheckServer {

	/** Header bytes, type byte, random int, hash int: the part before the length field. */
	private static final int FRAME_HEAD = 8 + 1 + 4 + 4;

	private final ServerSocket echoSocket;
	private final ServerSocket httpSocket;
	private final Thread[] acceptThreads = new Thread[2];

	private CheckServer(InetAddress addr, int echoPort, int httpPort) throws IOException {
		echoSocket = bind(addr, echoPort);
		httpSocket = bind(addr, httpPort);
	}

	/** Binds with SO_REUSEADDR, so a restarted server gets its port back at once. */
	public static ServerSocket bind(InetAddress addr, int port) throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(addr, port), 50);
		return socket;
	}

	public static CheckServer start(String addr, int echoPort, int httpPort) throws IOException {
		CheckServer server = new CheckServer(InetAddress.getByName(addr), echoPort, httpPort);
		server.acceptThreads[0] = server.serve(server.echoSocket, true);
		server.acceptThreads[1] = server.serve(server.httpSocket, false);
		return server;
	}

	public int getEchoPort() {
		return echoSocket.getLocalPort();
	}

	public int getHttpPort() {
		return httpSocket.getLocalPort();
	}

	/** Closes both ports and waits until they are released. */
	public void stop() {
		try {
			echoSocket.close();
			httpSocket.close();
			for (Thread thread : acceptThreads) {
				thread.join();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Thread serve(final ServerSocket serverSocket, final boolean echo) {
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Socket socket = serverSocket.accept();
						try {
							if (echo) {
								answerEcho(socket);
							} else {
								answerHttp(socket);
							}
						} finally {
							socket.close();
						}
					} catch (IOException e) {
						// The socket was closed by stop, or one client went away.
					}
				}
			}
		});
		acceptThread.setDaemon(true);
		acceptThread.start();
		return acceptThread;
	}

	private static void answerEcho(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = new byte[FRAME_HEAD + 4];
		in.readFully(head);
		int len = (head[FRAME_HEAD] & 0xff) | (head[FRAME_HEAD + 1] & 0xff) << 8
				| (head[FRAME_HEAD + 2] & 0xff) << 16 | (head[FRAME_HEAD + 3] & 0xff) << 24;
		byte[] payload = new byte[len];
		in.readFully(payload);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(head);
		frame.write(payload);
		OutputStream out = socket.getOutputStream();
		out.write(frame.toByteArray());
		out.flush();
	}

	private static void answerHttp(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
		// Reads the request head up to its blank line.
		String line;
		while ((line = in.readLine()) != null && line.length() > 0) {
		}
		byte[] body = "<html><body>check server ok</body></html>".getBytes(Charset.forName("UTF-8"));
		String head = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes(Charset.forName("US-ASCII")));
		out.write(body);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		int echoPort = args.length > 0 ? Integer.parseInt(args[0]) : 18082;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		CheckServer server = start("127.0.0.1", echoPort, httpPort);
		System.out.println("check server: echo on 127.0.0.1:" + server.getEchoPort() + ", http on 127.0.0.1:"
				+ server.getHttpPort());
		Thread.currentThread().join();
	}
}
