/*
 * Stands in for the crash report server (http://reports.example:8001/app/bugreport/interface.php,
 * hard-coded in com.belnenex.remotedebug.BugReporter), which cannot be had. BugReporter posts a
 * UTF-8 form with security_token, apk_name, version_code, main_package, device_msg and stack_trace,
 * and counts only HTTP 200 as sent (RemoteServer tries up to three times).
 *
 * Run: java stubs/servers/ReportServer.java [port, default 8001]
 * Replies 200 when every field is there and not empty, 400 (naming the missing ones) otherwise.
 * Each report is logged on stdout as one block: a "=== report" line, then one "field: value" line
 * per field (lines of multi-line values indented by two spaces).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Takes the crash report form, checks its fields and logs it. */
public class ReportServer {
	static final String[] FIELDS = { "security_token", "apk_name", "version_code", "main_package",
			"device_msg", "stack_trace" };
	static int count;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8001;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/bugreport/interface.php", ReportServer::handle);
		server.start();
		System.out.println("ReportServer: port " + port);
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		int status;
		String reply;
		Map<String, String> form = new LinkedHashMap<>();
		List<String> missing = new ArrayList<>();
		if (!ex.getRequestMethod().equals("POST")) {
			status = 405;
			reply = "POST only";
		} else {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				// A field sent without '=' (a null value) counts as missing.
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				form.putIfAbsent(name, value);
			}
			for (String field : FIELDS) {
				String value = form.get(field);
				if (value == null || value.isEmpty()) {
					missing.add(field);
				}
			}
			status = missing.isEmpty() ? 200 : 400;
			reply = missing.isEmpty() ? "OK" : "missing: " + String.join(",", missing);
		}
		StringBuilder log = new StringBuilder();
		log.append("=== report ").append(++count).append(' ').append(Instant.now()).append(" from ")
				.append(ex.getRemoteAddress().getAddress().getHostAddress()).append(": ").append(status)
				.append(' ').append(reply).append('\n');
		for (Map.Entry<String, String> e : form.entrySet()) {
			String value = e.getValue() == null ? "(null)" : e.getValue().strip();
			log.append(e.getKey()).append(": ").append(value.replace("\n", "\n  ")).append('\n');
		}
		System.out.print(log);
		System.out.flush();
		byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
