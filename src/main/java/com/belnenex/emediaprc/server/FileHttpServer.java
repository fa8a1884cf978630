package com.belnenex.emediaprc.server;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belnenex.emediaprc.MimeTypeResolver;
import com.belnenex.emediaprc.UrlCodec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Locale;

/**
 * Small HTTP server on all interfaces that lets the box fetch the phone's files. A request names
 * a file by its URL-encoded absolute path (as Openfile sends it); only files under the root
 * directory are served, and a "Range: bytes=" header gives 206 Partial Content for media seeking.
 * Each connection answers one GET or HEAD request on a thread of its own.
 */
public class FileHttpServer {
	private static final int DEFAULT_PORT = 8000;

	private final Context context;
	private volatile File rootDir = new File("/");
	private volatile ServerSocket serverSocket;

	public FileHttpServer(Context context) {
		this.context = context;
	}

	/**
	 * Listens on port 8000, or on any free port when 8000 is taken.
	 */
	public synchronized void start(File root) {
		setRootDir(root);
		ServerSocket ss;
		try {
			try {
				ss = new ServerSocket(DEFAULT_PORT);
			} catch (IOException e) {
				ss = new ServerSocket(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		serverSocket = ss;
		final ServerSocket listening = ss;
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop(listening);
			}
		}, "FileHttpServer");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	public int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : 0;
	}

	public void setRootDir(File root) {
		rootDir = root;
	}

	/**
	 * The phone's Wi-Fi address, else its first non-loopback IPv4 address, else loopback.
	 */
	public String getIpAddress() {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
		int ip = info != null ? info.getIpAddress() : 0;
		if (ip != 0) {
			return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "."
					+ (ip >> 24 & 0xff);
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	private void acceptLoop(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				final Socket client = ss.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}, "FileHttpServer-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = new BufferedOutputStream(client.getOutputStream());
			String request = readLine(in);
			String range = null;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				if (line.toLowerCase(Locale.US).startsWith("range:")) {
					range = line.substring(6).trim();
				}
			}
			String[] parts = request == null ? new String[0] : request.split(" ");
			if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
				sendStatus(out, "405 Method Not Allowed", null);
				return;
			}
			String path = parts[1];
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			File file = new File(UrlCodec.decodePath(path)).getCanonicalFile();
			String root = rootDir.getCanonicalPath();
			if (!root.endsWith(File.separator)) {
				root += File.separator;
			}
			if (!(file.getPath() + File.separator).startsWith(root)) {
				sendStatus(out, "403 Forbidden", null);
				return;
			}
			if (!file.isFile() || !file.canRead()) {
				sendStatus(out, "404 Not Found", null);
				return;
			}
			long length = file.length();
			long start = 0;
			long end = length - 1;
			boolean partial = false;
			if (range != null && range.startsWith("bytes=")) {
				// Only the first range of a list is served.
				String spec = range.substring(6).split(",")[0].trim();
				int dash = spec.indexOf('-');
				try {
					if (dash == 0) {
						start = Math.max(0, length - Long.parseLong(spec.substring(1)));
					} else if (dash > 0) {
						start = Long.parseLong(spec.substring(0, dash));
						if (dash < spec.length() - 1) {
							end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
						}
					}
					partial = dash >= 0;
				} catch (NumberFormatException e) {
					// A malformed header is ignored and the whole file is sent.
				}
				if (partial && (start >= length || start > end)) {
					sendStatus(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length);
					return;
				}
			}
			StringBuilder head = new StringBuilder();
			head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
			head.append("Content-Type: ").append(MimeTypeResolver.getMimeType(file.getName()))
					.append("\r\n");
			head.append("Content-Length: ").append(end - start + 1).append("\r\n");
			if (partial) {
				head.append("Content-Range: bytes ").append(start).append('-').append(end)
						.append('/').append(length).append("\r\n");
			}
			head.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
			out.write(head.toString().getBytes("ISO-8859-1"));
			if (parts[0].equals("GET")) {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				try {
					raf.seek(start);
					byte[] buffer = new byte[64 * 1024];
					long left = end - start + 1;
					while (left > 0) {
						int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
						if (n < 0) {
							break;
						}
						out.write(buffer, 0, n);
						left -= n;
					}
				} finally {
					raf.close();
				}
			}
			out.flush();
		} catch (IOException e) {
			// The box closed the connection, e.g. when seeking.
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static void sendStatus(OutputStream out, String status, String header)
			throws IOException {
		String response = "HTTP/1.1 " + status + "\r\n"
				+ (header != null ? header + "\r\n" : "")
				+ "Content-Length: 0\r\nConnection: close\r\n\r\n";
		out.write(response.getBytes("ISO-8859-1"));
		out.flush();
	}

	/**
	 * Reads one header line without its CRLF; null at end of stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return c == -1 && sb.length() == 0 ? null : sb.toString();
	}
}
