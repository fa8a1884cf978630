/*
 * Checks HeartBeatServer over a loopback socket whose box side the test reads and writes. connect
 * lets setConnection queue the service, then builds and starts it by hand; beat advances the main
 * looper 3 s after a short real pause. One test checks the features exchange and a heartbeat. The
 * other breaks the socket and expects a reconnect whose auth keeps the main screen's port, then
 * closes the box and expects the return to the box list.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import java.io.*;
import java.net.*;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatServerTest {
	ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
	ServerSocket tcpBox;

	private static String read(Socket box) throws Exception {
		box.setSoTimeout(5000);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		while (!buf.toString().endsWith("\r\n\r\n")) buf.write(box.getInputStream().read());
		return buf.toString();
	}

	/** Connects as the app does; runs the heartbeat service that setConnection starts; returns the box's side. */
	private Socket connect() throws Exception {
		tcpBox = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		app.setConnection(new Socket("127.0.0.1", tcpBox.getLocalPort()), "127.0.0.1", tcpBox.getLocalPort());
		// setConnection only queues the service start; it runs once the test builds and starts it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HeartBeatServer.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(HeartBeatServer.class, started).create().startCommand(0, 1);
		return tcpBox.accept();
	}

	private static void beat() throws Exception {
		Thread.sleep(100);
		// The 100 ms sleep gives socket threads real time; idleFor then runs looper messages due
		// in the next 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void storesFeaturesAndBeatsEveryThreeSeconds() throws Exception {
		Socket box = connect();
		assertTrue(read(box).startsWith("getFeatures\r\n"));
		// No terminator is sent; the text after server_features: becomes the box device id, BOX-7.
		box.getOutputStream().write("server_features:BOX-7".getBytes());
		for (int i = 0; i < 100 && app.getBoxDeviceId() == null; i++) Thread.sleep(20);
		assertEquals("BOX-7", app.getBoxDeviceId());
		beat();
		assertEquals("HeartBeat\r\nlive\r\n\r\n", read(box));
		tcpBox.close();
	}

	@Test
	public void brokenSocketReconnectsWithAuthThenGivesUpAfterThreeFailures() throws Exception {
		Socket first = connect();
		assertTrue(read(first).startsWith("getFeatures\r\n"));
		// The main screen's first auth (its web server unbound here, so port 8000) is the port to keep.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		main.app = app;
		// Message 1 makes the main screen send auth; with no web server bound, its port reads
		// 8000.
		main.handler.handleMessage(Message.obtain(main.handler, 1));
		assertTrue(read(first).endsWith(" 8000 onelong\r\n\r\n"));
		first.close();
		// Each accept waits 200 ms, so up to 30 beats are tried for the reconnect.
		tcpBox.setSoTimeout(200);
		Socket again = null;
		for (int i = 0; i < 30 && again == null; i++) {
			beat();
			try {
				again = tcpBox.accept();
			} catch (SocketTimeoutException notYet) {
			}
		}
		String auth = read(again);
		// The reconnect sends Onelong where the first auth sent onelong, with the same port 8000.
		assertTrue(auth, auth.startsWith("auth\r\n") && auth.endsWith(" 8000 Onelong\r\n\r\n"));

		// The box is gone for good: after three failed reconnects the user is sent back to the box list.
		tcpBox.close();
		again.close();
		Intent next = null;
		for (int i = 0; i < 30 && next == null; i++) {
			beat();
			next = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(FindDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isReconnect", false));
		assertEquals(app.getString(R.string.disconnect_server), ShadowToast.getTextOfLatestToast());
	}
}
