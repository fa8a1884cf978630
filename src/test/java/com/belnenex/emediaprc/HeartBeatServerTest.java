package com.belnenex.emediaprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

	private static String readCommand(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		while (!buf.toString().endsWith("\r\n\r\n")) buf.write(in.read());
		return buf.toString();
	}

	/** The box's side of the connection, and the heartbeat service that setConnection starts. */
	private Socket connect(ServerSocket tcpBox) throws Exception {
		app.setConnection(new Socket("127.0.0.1", tcpBox.getLocalPort()), "127.0.0.1", tcpBox.getLocalPort());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HeartBeatServer.class.getName(), started.getComponent().getClassName());
		Socket box = tcpBox.accept();
		box.setSoTimeout(5000);
		Robolectric.buildService(HeartBeatServer.class, started).create().startCommand(0, 1);
		return box;
	}

	private void beat() throws Exception {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void storesFeaturesAndBeatsEveryThreeSeconds() throws Exception {
		ServerSocket tcpBox = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Socket box = connect(tcpBox);
		assertTrue(readCommand(box.getInputStream()).startsWith("getFeatures\r\n"));
		box.getOutputStream().write("server_features:BOX-7".getBytes());
		for (int i = 0; i < 100 && app.getBoxDeviceId() == null; i++) Thread.sleep(20);
		assertEquals("BOX-7", app.getBoxDeviceId());
		beat();
		assertEquals("HeartBeat\r\nlive\r\n\r\n", readCommand(box.getInputStream()));
		tcpBox.close();
	}

	@Test
	public void brokenSocketReconnectsWithAuthThenGivesUpAfterThreeFailures() throws Exception {
		app.setMediaQuality(8123);
		ServerSocket tcpBox = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		tcpBox.setSoTimeout(200);
		Socket box = connect(tcpBox);
		box.close();
		Socket again = null;
		for (int i = 0; i < 10 && again == null; i++) {
			beat();
			try {
				again = tcpBox.accept();
			} catch (java.net.SocketTimeoutException notYet) {
			}
		}
		again.setSoTimeout(5000);
		String auth = readCommand(again.getInputStream());
		assertTrue(auth, auth.startsWith("auth\r\n") && auth.endsWith(" 8123 Onelong\r\n\r\n"));

		// The box is gone for good: three failed reconnects send the user back to the box list.
		tcpBox.close();
		again.close();
		Intent next = null;
		for (int i = 0; i < 10 && next == null; i++) {
			beat();
			next = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(FindDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isReconnect", false));
		assertEquals(app.getString(R.string.disconnect_server), ShadowToast.getTextOfLatestToast());
	}
}
