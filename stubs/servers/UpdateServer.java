/*
 * Stands in for the app's update server (http://updates.example:18080/emedia/update.xml, named in
 * res/raw/update.xml), which cannot be had. com.belnenex.update.UpdateChecker fetches the update
 * XML and compares its <version> with the installed versionCode; DownloadThread then fetches the
 * APK named by <url> into download/<name>.
 *
 * Run: java stubs/servers/UpdateServer.java <version> [apk file] [port, default 18080]
 * Without an APK file it makes one (a small zip, as an APK is) for that version.
 * Each request is logged on stdout, one line each.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Serves the update XML in the format UpdateInfoParser reads, and the APK it points at. */
public class UpdateServer {
	static int version;
	static String apkName;
	static byte[] apk;

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java UpdateServer.java <version> [apk file] [port]");
			System.exit(2);
		}
		version = Integer.parseInt(args[0]);
		if (args.length > 1 && !args[1].isEmpty()) {
			Path file = Path.of(args[1]);
			apkName = file.getFileName().toString();
			apk = Files.readAllBytes(file);
		} else {
			apkName = "EMedia-" + version + ".apk";
			apk = makeApk(version);
		}
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/emedia/", UpdateServer::handle);
		server.start();
		System.out.println("UpdateServer: version " + version + ", " + apkName + " (" + apk.length
				+ " bytes) on port " + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if (path.equals("/emedia/update.xml")) {
			// The APK's URL names the host and port the client used, so it fetches it from here.
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "updates.example:" + ex.getLocalAddress().getPort();
			}
			body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
					+ "\t<version>" + version + "</version>\n"
					+ "\t<versionName>" + version + ".0</versionName>\n"
					+ "\t<name>" + xml(apkName) + "</name>\n"
					+ "\t<url>http://" + xml(host) + "/emedia/" + xml(apkName) + "</url>\n"
					+ "\t<detail>EMedia " + version + ".0 is available.</detail>\n"
					+ "</update>\n").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		} else if (path.equals("/emedia/" + apkName)) {
			body = apk;
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		} else {
			status = 404;
			body = "not found\n".getBytes(StandardCharsets.UTF_8);
		}
		boolean head = ex.getRequestMethod().equals("HEAD");
		// A fixed length, so DownloadThread can work out its progress from Content-Length.
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		}
		System.out.println(Instant.now() + " " + ex.getRemoteAddress().getAddress().getHostAddress()
				+ " " + ex.getRequestMethod() + " " + path + " " + status + " " + body.length);
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A small zip for the given version; the app only stores it and hands it to the installer. */
	static byte[] makeApk(int version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write(("Manifest-Version: 1.0\nPackage: com.belnenex.emediaprc\nVersion-Code: "
					+ version + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
