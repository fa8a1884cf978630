/*
 * Runs AppsHelperActivity against a fake box listening on loopback. The app connects, the activity
 * asks for the app list, the box answers with two entries whose icons are real PNGs, and the test
 * checks the grid and the open command that a click sends. Box gathers every byte the app writes
 * into seen, and each expect consumes them from the front. Successive expects therefore match
 * successive commands. KeyboardActivityTest drives its activity with the same Box.
 */
package com.belnenex.emediaprc.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;
import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.R;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsHelperActivityTest {
	/** A fake box on 127.0.0.1: reads what the app sends over the command connection. */
	public static class Box implements Closeable {
		public final ServerSocket server;
		public Socket conn;
		private final StringBuilder seen = new StringBuilder();

		public Box() throws IOException {
			// Port 0 lets the system choose a free port. The backlog of 5 holds the app's
			// connection until accept runs.
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		}

		public void connect(ContextApp app) throws IOException {
			// The app's socket connects into the backlog before accept is called, so connectDevice
			// can return first and accept then takes the queued connection.
			app.connectDevice(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", "box", server.getLocalPort());
			accept();
		}

		/** Takes the app's connection. */
		public void accept() throws IOException {
			conn = server.accept();
			// The 100 ms read timeout makes read return regularly, so expect can recheck both the
			// pattern and its 8 s deadline.
			conn.setSoTimeout(100);
		}

		/** Waits until what the box received matches regex, then drops it and what precedes it. */
		public void expect(String regex) throws IOException {
			byte[] b = new byte[4096];
			for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
				// The ^ anchors the pattern at the start of what is still unconsumed, so the
				// command must be the next one sent, not one found later in the stream.
				Matcher m = Pattern.compile(regex).matcher(seen);
				if (m.find()) {
					// Deleting only up to the end of the match keeps any bytes that follow for the
					// next expect.
					seen.delete(0, m.end());
					return;
				}
				try {
					int n = conn.getInputStream().read(b);
					// At end of stream, read returns -1, which max turns into an empty append.
					// ISO-8859-1 maps each byte to exactly one char, so binary list bytes cannot
					// break the text.
					seen.append(new String(b, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1));
				} catch (SocketTimeoutException e) {
				}
			}
			throw new AssertionError("box never got " + regex + ", got: " + seen);
		}

		@Override
		public void close() throws IOException {
			// conn stays null when accept never ran.
			if (conn != null) conn.close();
			server.close();
		}
	}

	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap compressed as PNG gives real image bytes, whose decoded width can then be
		// checked on the grid icon.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void gridShowsTheBoxAppsAndAClickOpensOne() throws Exception {
		try (Box box = new Box()) {
			box.connect((ContextApp) RuntimeEnvironment.getApplication());
			AppsHelperActivity activity = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
			// The activity must send the list request on its own right after setup; the box
			// replies only after it has seen that request.
			box.expect("^GETAPPINFOSEVNET\r\n1\r\n\r\n");
			box.conn.getOutputStream().write(AppInfoCacheTest.list(
					AppInfoCacheTest.entry("Browser", "com.box.browser", "com.box.browser.Main", 0, png(6, 4)),
					AppInfoCacheTest.entry("Movies", "com.box.movies", "com.box.movies.Main", 1, png(5, 3))));
			// The progress dialog stays up until the list is handled. Idling the main looper on
			// each pass lets posted UI work run while the reply is read from the socket, and the
			// loop gives up after 8 s.
			for (long end = System.currentTimeMillis() + 8000; activity.progressDialog.isShowing(); Thread.sleep(20)) {
				assertTrue("no app list", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// A further 100 ms of looper time lets the grid lay out its children before they are
			// inspected.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

			GridView grid = (GridView) activity.findViewById(R.id.apps_grid);
			assertEquals(2, grid.getChildCount());
			// Children follow list order: child 0 is Browser with the 6x4 icon, and child 1 is
			// Movies.
			assertEquals("Movies", ((TextView) grid.getChildAt(1).findViewById(R.id.ItemText)).getText().toString());
			BitmapDrawable icon = (BitmapDrawable) grid.getChildAt(0).findViewById(R.id.ItemImage).getBackground();
			assertEquals(6, icon.getBitmap().getWidth());

			// Clicking position 1 must send Movies' package name and finish the activity.
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			box.expect("^OPENAPPEVENT\r\ncom.box.movies\r\n\r\n");
			assertTrue(activity.isFinishing());
		}
	}
}
