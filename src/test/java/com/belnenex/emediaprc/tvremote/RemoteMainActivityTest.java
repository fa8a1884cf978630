/*
 * Starts RemoteMainActivity over a loopback socket pair that carries the box connection, then
 * reads back the text commands the activity writes. setUp connects both ends before building the
 * activity, and reads its first command, SWICHEVENT 0, before any test runs. next then returns
 * each later command in order. The tests cover key buttons, single-finger and two-finger touches
 * scaled to the box's screen in both modes, and UDP frames shown in the mirror view.
 */
package com.belnenex.emediaprc.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.R;
import com.belnenex.escreen.util.PacketSplitter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The remote started from the launcher with the app already connected to a fake box. */
@RunWith(RobolectricTestRunner.class)
public class RemoteMainActivityTest {
	ServerSocket server;
	InputStream box;
	ActivityController<RemoteMainActivity> controller;
	RemoteMainActivity activity;

	@Before
	public void setUp() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// A backlog of 1 suffices, because the single connection is made and accepted immediately.
		server = new ServerSocket(0, 1, local);
		Socket phone = new Socket(local, server.getLocalPort());
		Socket boxSide = server.accept();
		// The 5 s read timeout makes next throw, instead of hanging, when a command never comes.
		boxSide.setSoTimeout(5000);
		box = boxSide.getInputStream();
		((ContextApp) RuntimeEnvironment.getApplication()).setConnection(phone, "127.0.0.1", server.getLocalPort());
		// The connection is set first because the activity sends its first command during setup.
		controller = Robolectric.buildActivity(RemoteMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
		assertEquals("SWICHEVENT\r\n0", next());
	}

	@After
	public void tearDown() throws Exception {
		// The activity runs through pause, stop and destroy before the server socket closes.
		controller.pause().stop().destroy();
		server.close();
	}

	/** The next command the box receives, without its closing blank line. */
	String next() throws Exception {
		StringBuilder sb = new StringBuilder();
		while (sb.indexOf("\r\n\r\n") < 0) sb.append((char) box.read());
		return sb.substring(0, sb.length() - 4);
	}

	void touch(float x, float y) {
		// A single ACTION_DOWN at time 0 is enough for the screen view to send a touch command.
		activity.findViewById(R.id.screen_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void keysAndTouchesReachTheBox() throws Exception {
		// Each pair is a view id and the Android KeyEvent code the box must receive: back 4, up
		// 19, home 3, left 21, centre 23, right 22, volume up 24, down 20, volume down 25, menu
		// 82. Both the pad and the bottom bar map home to 3 and back to 4.
		int[][] keys = { { R.id.key_back, 4 }, { R.id.key_up, 19 }, { R.id.key_home, 3 }, { R.id.key_left, 21 },
				{ R.id.key_ok, 23 }, { R.id.key_right, 22 }, { R.id.vol_p, 24 }, { R.id.key_down, 20 },
				{ R.id.vol_m, 25 }, { R.id.home_button, 3 }, { R.id.menu_button, 82 }, { R.id.back_button, 4 } };
		for (int[] key : keys) {
			activity.findViewById(key[0]).performClick();
			assertEquals("KEYEVENT\r\n" + key[1], next());
		}

		DisplayMetrics m = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(m);
		touch(100, 50);
		// Touch mode scales the point to 1280x720 and adds a factor of 1.5 on both axes. On a
		// 480-pixel-wide display, x = 100 becomes 100 * 1.5 * 1280 / 480 = 400.
		assertEquals("TOUCHEVENT\r\n0\r\n[={" + 100 * (1.5f * 1280 / m.widthPixels) + ","
				+ 50 * (1.5f * 720 / m.heightPixels) + "}]", next());

		// The mode button switches modes and sends SWICHEVENT 1. Touches then go out as
		// MIRRORTOUCHEVENT, with a factor of 1 on x and 2 on y.
		activity.findViewById(R.id.mode_button).performClick();
		assertEquals("SWICHEVENT\r\n1", next());
		touch(100, 50);
		assertEquals("MIRRORTOUCHEVENT\r\n0\r\n[={" + 100 * (1f * 1280 / m.widthPixels) + ","
				+ 50 * (2f * 720 / m.heightPixels) + "}]", next());
	}

	@Test
	public void aTwoFingerTouchIsShiftedIntoTheLetterboxedFrame() throws Exception {
		activity.findViewById(R.id.mirror_button).performClick();
		// A 160x90 frame is set directly, and handlePending is run so the screen view shows it
		// without any UDP traffic.
		activity.frameBitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
		activity.handlePending(activity.udpSocket);
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.screenView;
		// The expected image fills the width and is centred vertically. For a 480x800 view, h =
		// 480 * 90 / 160 = 270 and top = (800 - 270) / 2 = 265.
		int w = view.getWidth(), h = w * 90 / 160, top = (view.getHeight() - h) / 2;
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10;
		at[0].y = top + 20;
		at[1].x = 30;
		at[1].y = top + 40;
		// Builds one MOVE event with two pointers. The trailing arguments give zero meta and
		// button state, precision 1 on both axes, and zero device, edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Each pointer is taken relative to the image's top and scaled from the image size to
		// 1280x720. For example, y = top + 20 becomes 20 * 720 / h.
		float sx = 1280f / w, sy = 720f / h;
		assertEquals("TOUCHEVENT\r\n2\r\n[={" + 10 * sx + "," + 20 * sy + "}={" + 30 * sx + "," + 40 * sy + "}]", next());
	}

	@Test
	public void theMirrorShowsTheBoxFrames() throws Exception {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 120; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		// Random pixels compress poorly, so the JPEG exceeds 2800 bytes and needs at least three
		// 1400-byte payloads.
		assertTrue(jpeg.size() > 2800);

		View mirror = activity.findViewById(R.id.mirror_view);
		assertEquals(View.GONE, mirror.getVisibility());
		try (DatagramSocket sender = new DatagramSocket()) {
			PacketSplitter splitter = new PacketSplitter();
			InetAddress local = InetAddress.getByName("127.0.0.1");
			int port = activity.udpSocket.getLocalPort();
			splitter.setSink(p -> {
				try {
					// Every datagram is sent at the full 1450 bytes, whatever its payload. That is
					// the length the receiving side treats as a screen packet.
					sender.send(new DatagramPacket(p, 1450, local, port));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// Frames are resent with increasing seq and id until the mirror becomes visible,
			// because one sent frame is not sure to be shown. The loop stops after 200 tries.
			for (int i = 0; i < 200 && mirror.getVisibility() != View.VISIBLE; i++) {
				splitter.splitAndSend(0, 0, i, i, new byte[1450], jpeg.toByteArray());
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
		assertEquals(View.VISIBLE, mirror.getVisibility());
		// Once a frame is shown, the loading view is gone and the screen view holds the decoded
		// 160-pixel-wide bitmap.
		assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
		BitmapDrawable shown = (BitmapDrawable) activity.screenView.getDrawable();
		assertEquals(160, shown.getBitmap().getWidth());
	}
}
