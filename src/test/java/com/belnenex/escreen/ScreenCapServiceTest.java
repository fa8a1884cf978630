/*
 * Tests ScreenCapService against a loopback box. A TCP pair carries the command connection, and a
 * UDP socket bound to the fixed screen port receives the frame packets. The helpers bind that
 * port, tell screen packets from other datagrams and reassemble one frame; EMyLiveActivity9Test
 * reuses them. The tests cover streaming until the notification's stop intent, the command reader
 * ending when either end of the socket closes, and the binder stub's transaction codes and
 * interface-token check.
 */
package com.belnenex.escreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.R;

import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenCapServiceTest {
	static final String DESCRIPTOR = "com.belnenex.escreen.ScreenCapController";

	/** The box's screen port on 127.0.0.1; waits while another test run holds it. */
	public static DatagramSocket bindScreenPort() throws Exception {
		// Another run on the same machine may hold the fixed port. Binding is retried every 200
		// ms, 300 times (about a minute), and then the last BindException is rethrown.
		for (int i = 0; ; i++) {
			try {
				return new DatagramSocket(48689, InetAddress.getByName("127.0.0.1"));
			} catch (BindException busy) {
				if (i == 300) {
					throw busy;
				}
				Thread.sleep(200);
			}
		}
	}

	/** Other traffic to the port (a discovery probe) is not a screen packet. */
	public static boolean isScreenPacket(DatagramPacket p) {
		// A screen packet is exactly 1450 bytes with the int 1 at offset 0.
		return p.getLength() == 1450 && ByteBuffer.wrap(p.getData()).getInt(0) == 1;
	}

	/** Reads screen packets (the 44 byte header) until one frame is whole, and returns it. */
	static byte[] receiveFrame(DatagramSocket box) throws Exception {
		Map<Long, byte[]> frames = new HashMap<Long, byte[]>();
		Map<Long, Integer> counts = new HashMap<Long, Integer>();
		byte[] buf = new byte[1500];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			box.receive(p);
			ByteBuffer h = ByteBuffer.wrap(buf);
			if (!isScreenPacket(p)) {
				continue;
			}
			long seq = h.getLong(8);
			int total = h.getInt(16);
			// The first packet of a seq allocates the frame at the length read from offset 16.
			// Each payload of getInt(36) bytes is copied to index * 1400, so index 2 lands at
			// 2800.
			byte[] frame = frames.computeIfAbsent(seq, k -> new byte[total]);
			System.arraycopy(buf, 44, frame, h.getInt(20) * 1400, h.getInt(36));
			// A frame is returned once its packet count equals the value at 24 plus one. Packets
			// of other frames keep accumulating alongside until then.
			if (counts.merge(seq, 1, Integer::sum) == h.getInt(24) + 1) {
				return frame;
			}
		}
	}

	@Test
	public void sharesTheScreenWithTheBoxUntilTheStopBroadcast() throws Exception {
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (ServerSocket boxServer = new ServerSocket(0, 1, local);
				DatagramSocket boxScreen = bindScreenPort()) {
			Socket phone = new Socket(local, boxServer.getLocalPort());
			Socket box = boxServer.accept();
			// The connection is set before the service starts, because the service uses it from
			// its first command.
			app.setConnection(phone, "127.0.0.1", boxServer.getLocalPort());
			ServiceController<ScreenCapService> service = Robolectric
					.buildService(ScreenCapService.class, new Intent(app, ScreenCapService.class)).create().startCommand(0, 1);
			// The idle runs work the start posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			boxScreen.setSoTimeout(5000);
			byte[] frame = receiveFrame(boxScreen);
			// The stand-in capture gives JPEG frames.
			assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(frame, 2));
			assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD9 }, Arrays.copyOfRange(frame, frame.length - 2, frame.length));
			// The box asks for the next frame.
			box.getOutputStream().write("next".getBytes());
			// Receiving a second whole frame shows that capture goes on after the box's request.
			receiveFrame(boxScreen);

			// Tapping the ongoing notification stops the sharing.
			Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.escreen);
			assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
			// Sending its content intent must make the service stop itself.
			shown.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
			// isStoppedBySelf only records the stop request, so the test still drives destroy.
			service.destroy();
			shadowOf(Looper.getMainLooper()).idle();
			box.setSoTimeout(5000);
			InputStream in = box.getInputStream();
			byte[] finish = new byte[21];
			// The finish command is exactly 21 bytes. The loop keeps reading because one read may
			// return fewer bytes.
			for (int n = 0; n < finish.length; ) {
				n += in.read(finish, n, finish.length - n);
			}
			assertEquals("ScreenCap\r\nfinish\r\n\r\n", new String(finish));
			// The frames sent before the stop are in the socket already; after them nothing comes
			// (a running capture sends at least twice a second).
			boxScreen.setSoTimeout(1);
			try {
				while (true) {
					boxScreen.receive(new DatagramPacket(new byte[1500], 1500));
				}
			} catch (SocketTimeoutException drained) {
			}
			// For 1.5 s, three times the at-least-twice-a-second capture interval, any screen
			// packet counts as late. Other datagrams are ignored.
			boxScreen.setSoTimeout(100);
			int late = 0;
			for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
				DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
				try {
					boxScreen.receive(p);
					late += isScreenPacket(p) ? 1 : 0;
				} catch (SocketTimeoutException quiet) {
				}
			}
			assertEquals(0, late);
			phone.close();
			box.close();
		}
	}

	/** Shares the screen with a box, then closes the box's or the phone's end of the connection. */
	private static void closeWhileSharing(boolean boxCloses) throws Exception {
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// try-with-resources closes all four sockets even when the test fails. Closing the socket
		// that was already closed has no effect.
		try (ServerSocket boxServer = new ServerSocket(0, 1, local);
				DatagramSocket boxScreen = bindScreenPort();
				Socket phone = new Socket(local, boxServer.getLocalPort());
				Socket box = boxServer.accept()) {
			app.setConnection(phone, "127.0.0.1", boxServer.getLocalPort());
			ServiceController<ScreenCapService> service = Robolectric.buildService(ScreenCapService.class).create();
			(boxCloses ? box : phone).close();
			// The reader of the box's commands ends instead of spinning on the dead stream.
			boolean reading = true;
			// Scans every thread's stack up to 20 times, 100 ms apart, for a frame of a class
			// whose name ends in SocketReader. The loop stops at the first pass that finds none.
			for (int i = 0; i < 20 && reading; i++) {
				Thread.sleep(100);
				reading = false;
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement e : stack) {
						reading |= e.getClassName().endsWith("SocketReader");
					}
				}
			}
			// destroy runs after the scan, so only the socket close can have ended the reader.
			service.destroy();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse("reader still running", reading);
		}
	}

	@Test
	public void commandReaderEndsWhenTheBoxCloses() throws Exception {
		closeWhileSharing(true);
	}

	@Test
	public void commandReaderEndsWhenTheSocketBreaks() throws Exception {
		closeWhileSharing(false);
	}

	/**
	 * Builds the parcel a remote caller would send: the interface token, then an optional int.
	 * Both parcels are rewound, so transact reads from the start and readException rethrows any
	 * exception the stub wrote into the reply.
	 */
	private static Parcel call(ScreenCapControllerStub binder, int code, String token, Integer arg) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(token);
		if (arg != null) {
			data.writeInt(arg);
		}
		data.setDataPosition(0);
		assertTrue(binder.transact(code, data, reply, 0));
		reply.setDataPosition(0);
		reply.readException();
		return reply;
	}

	@Test
	public void binderTransactionsReachTheService() throws Exception {
		ScreenCapService service = Robolectric.buildService(ScreenCapService.class).get();
		ScreenCapControllerStub binder = (ScreenCapControllerStub) service.onBind(new Intent());
		// For its own descriptor, queryLocalInterface returns the stub itself.
		assertEquals(binder, binder.queryLocalInterface(DESCRIPTOR));

		// The assertions below show code 4 setting quality, code 5 reading it back, and code 1
		// answering whether capture is running.
		call(binder, 4, DESCRIPTOR, 30);
		assertEquals(30, service.quality);
		assertEquals(30, call(binder, 5, DESCRIPTOR, null).readInt());
		// isRunning answers an int: 0 while stopped, 1 while capturing.
		assertEquals(0, call(binder, 1, DESCRIPTOR, null).readInt());
		// stopped is flipped directly, so the running answer is checked without starting a
		// capture.
		service.stopped = false;
		assertEquals(1, call(binder, 1, DESCRIPTOR, null).readInt());

		try {
			// A wrong token makes the call throw SecurityException, and quality stays at 30.
			call(binder, 4, "other.Interface", 10);
			fail("a foreign token must be refused");
		} catch (SecurityException expected) {
		}
		assertEquals(30, service.quality);
		// An unknown code makes transact return false.
		assertFalse(binder.transact(99, Parcel.obtain(), Parcel.obtain(), 0));
	}
}
