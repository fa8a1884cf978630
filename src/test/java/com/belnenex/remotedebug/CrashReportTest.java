/*
 * Drives a crash from the default uncaught-exception handler, which must be CrashHandler's
 * instance, to the report upload. The handler asks for RemoteServer to be started, and the test
 * then runs that service by hand. The service posts the report as a URL-encoded form to a local
 * HttpServer. That server decodes each form into posts and answers with the next status queued in
 * replies, or 200 once the queue is empty, so the test can script refusals.
 */
package com.belnenex.remotedebug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashReportTest.KilledProcess.class)
public class CrashReportTest {
	/** killProcess ends the crashed thread here, so CrashHandler never reaches System.exit in the test JVM. */
	@Implements(android.os.Process.class)
	public static class KilledProcess extends ShadowProcess {
		@Implementation
		protected static void killProcess(int pid) {
			throw new Killed();
		}
	}

	static class Killed extends RuntimeException {
	}

	/** The report server (reports.example is 127.0.0.1 in stubs/hosts). */
	HttpServer server;
	/**
	 * Synchronized because the handler below adds to the list on the server's own thread while the
	 * test reads it.
	 */
	final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
	final Queue<Integer> replies = new ConcurrentLinkedQueue<>();

	@Before
	public void setUp() throws IOException {
		// The port is fixed, so tearDown must stop the server to let the next test bind it again.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8001), 0);
		server.createContext("/app/bugreport/interface.php", ex -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				// Pairs are split at the first '=' only; a key without '=' is stored with a null
				// value.
				form.put(kv[0], kv.length < 2 ? null : URLDecoder.decode(kv[1], "UTF-8"));
			}
			posts.add(form);
			Integer status = replies.poll();
			// A length of -1 sends the status with no body.
			ex.sendResponseHeaders(status == null ? 200 : status, -1);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void crashIsPostedWithAllFieldsAndRetried() throws Exception {
		Application app = RuntimeEnvironment.getApplication(); // ContextApp: its onCreate installed the handler
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertSame(CrashHandler.getInstance(), handler);
		Exception crash = new IllegalStateException("boom", new IOException("root cause"));
		// The handler's run ends in the shadowed killProcess, so seeing Killed proves it got all
		// the way through.
		assertThrows(Killed.class, () -> handler.uncaughtException(new Thread("worker"), crash));

		// Robolectric only records the started service, so the test builds it and calls
		// onHandleIntent itself.
		Intent report = shadowOf(app).getNextStartedService();
		assertEquals(RemoteServer.class.getName(), report.getComponent().getClassName());
		RemoteServer service = Robolectric.buildService(RemoteServer.class, report).create().get();
		// The first post gets 500 and the retry gets the default 200, so exactly two posts mean
		// one retry after a server error.
		replies.add(500);
		service.onHandleIntent(report);
		assertEquals(2, posts.size());
		Map<String, String> form = posts.get(1);
		assertEquals("EMedia", form.get("apk_name"));
		assertEquals("1", form.get("version_code")); // the manifest's versionCode
		assertEquals("com.belnenex.emediaprc", form.get("main_package"));
		assertTrue(form.get("device_msg").contains("MODEL:"));
		assertTrue(form.get("stack_trace").contains("boom"));
		assertTrue(form.get("stack_trace").contains("root cause"));
		assertNotNull(form.get("security_token"));

		// Refused every time: three attempts, then the report is dropped.
		posts.clear();
		// One more refusal than attempts is queued, so a fourth try would still be refused and
		// would show up in posts.
		replies.addAll(List.of(400, 400, 400, 400));
		service.onHandleIntent(report);
		assertEquals(3, posts.size());

		// No network: nothing is sent.
		posts.clear();
		// With no active network the service must not post at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service.onHandleIntent(report);
		assertEquals(0, posts.size());
	}
}
