/*
 * Runs the image viewer activity against a fake box on a loopback socket and checks each command
 * the viewer sends to it. A background thread reads the box side of the socket. It answers status
 * polls itself and queues every other command. The test thread idles the main looper and takes
 * commands from that queue in the order the box received them. The shown path and the poll count
 * are shared between the two threads, which is why they are volatile.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The image viewer driving a fake box: open, rotate, zoom, pan, set as desktop, slideshow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageControlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry is "name\nparams". The serve thread fills it and await drains it.
	 */
	private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	/** Path the box shows; its first status poll after an Openfile answers '@' (loading). */
	private volatile String shown = "";
	/**
	 * Counts status polls since the last Openfile. Serve resets it to zero on each open, so only
	 * the first reply after an open carries '@'.
	 */
	private volatile int polls;

	static File[] images(File dir, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "img" + i + ".png"));
		}
		return dir.listFiles(); // the adapter's order
	}

	/**
	 * Each command arrives as three lines: name, parameters, and a third line that is read and
	 * dropped. Status polls are answered at once and never queued. An Openfile also takes the word
	 * after "Open" as the shown path. The loop ends when the app closes its side, and any
	 * exception ends it silently.
	 */
	private void serve(Socket box) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(box.getInputStream()));
			OutputStream out = box.getOutputStream();
			String name;
			while ((name = in.readLine()) != null) {
				String params = in.readLine();
				in.readLine();
				if (params.startsWith("imagecurrentpos")) {
					out.write((shown + (polls++ == 0 ? "@" : "$")).getBytes());
					out.flush();
					continue;
				}
				if (name.equals("Openfile")) {
					shown = params.split(" ")[1];
					polls = 0;
				}
				commands.add(name + "\n" + params);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Commands taken while waiting that don't match the prefix are dropped. Calls must therefore
	 * follow the order in which the box gets the commands. Idling the main looper each round lets
	 * the activity's posted work run. The wait fails after 15 seconds.
	 */
	private String await(String prefix) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String c = commands.poll(50, TimeUnit.MILLISECONDS);
			if (c != null && c.startsWith(prefix)) {
				return c;
			}
		}
		fail("box never got " + prefix);
		return null;
	}

	/**
	 * Builds a two-pointer event with pointer 0 fixed at (100,100) and pointer 1 at (x1,100), so
	 * the spread between the fingers is x1 - 100.
	 */
	private static MotionEvent pinch(int action, float x1) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = 100;
		pc[0].y = 100;
		pc[1].x = x1;
		pc[1].y = 100;
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void opensRotatesZoomsPansThemesAndPlaysOnTheBox() throws Exception {
		File[] files = images(tmp.getRoot(), 4);
		// The server has a backlog of one and listens on loopback only. The client socket connects
		// before accept, so accept returns the already queued box side.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket socket = new Socket("127.0.0.1", server.getLocalPort());
		final Socket box = server.accept();
		new Thread(new Runnable() {
			public void run() {
				serve(box);
			}
		}).start();
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		// The app gets the client side of the pair; the box thread owns the accepted side.
		app.connectDevice(socket, "127.0.0.1", "box", server.getLocalPort());
		app.setFile(files[1]);

		ImageControl ic = Robolectric.buildActivity(ImageControl.class, new Intent()).setup().get();
		// The neighbours are the files just before and after the selection, in listFiles order.
		assertEquals("Openfile\nOpen " + files[1] + " image/png " + files[0] + " " + files[2], await("Openfile"));
		// The gallery shows the picture decoded from its file.
		Bitmap shown = (Bitmap) ic.imageCache.get(files[1].getAbsolutePath());
		assertEquals(200, shown.getWidth());
		assertEquals(100, shown.getHeight());

		ic.findViewById(R.id.right).performClick();
		await("ImageControl\nrotate 90");

		MyGallery gallery = ic.gallery;
		gallery.onTouch(gallery, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The spread grows from 50 to 100 pixels, a factor of 2, so the box is expected to receive
		// scale 2.0.
		gallery.onTouch(gallery, pinch(MotionEvent.ACTION_MOVE, 150));
		gallery.onTouch(gallery, pinch(MotionEvent.ACTION_MOVE, 200));
		await("ImageControl\nscale 2.0 ");

		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
		// A 20-pixel drag to the left (x from 100 to 80) should reach the box as a translate.
		gallery.onScroll(down, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, 100, 0), 20, 0);
		await("ImageControl\ntranslate ");

		// onDown comes before onLongPress, as in a real gesture. The idle then lets the confirm
		// dialog show before its OK button is clicked.
		gallery.onDown(down);
		gallery.onLongPress(down);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("ImageControl\ntheme");

		ic.play.performClick();
		await("ImageControl\nplay");
		// Each slideshow step sends play and then opens the next picture with its neighbours.
		// files[3] is the last file, so its next path is empty and the command ends in a space.
		assertEquals("Openfile\nOpen " + files[2] + " image/png " + files[1] + " " + files[3], await("Openfile"));
		await("ImageControl\nplay");
		assertEquals("Openfile\nOpen " + files[3] + " image/png " + files[2] + " ", await("Openfile"));

		ic.stop.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ic.playing);
		assertEquals(View.GONE, ic.stop.getVisibility());
		ic.finish();
		await("ImageControl\nfinish");
		socket.close();
		server.close();
	}
}
