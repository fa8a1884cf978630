/*
 * Walks the main screen through a whole session, with a fake box on a socket and the bound web
 * server. The box thread records every command in a thread-safe list and answers copy progress
 * queries. The test thread checks that list through waitUntil while idling the main looper. The
 * steps run in sequence: pick the box, wait for auth, wait for the scan to find both files, then
 * use the audio, image and file tabs. The copy progress screen is built from the intent the main
 * screen starts.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	final List<String> commands = new CopyOnWriteArrayList<String>();

	/** The box: records each command and answers copy progress queries. */
	void serve(ServerSocket server) {
		// Accepts a single connection. Bytes are gathered until "\r\n\r\n" ends a command, and the
		// inner loop splits several commands that arrive in one read. A read of 0 or -1 ends the
		// loop, and errors are swallowed.
		try (Socket s = server.accept()) {
			InputStream in = s.getInputStream();
			StringBuilder buf = new StringBuilder();
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;) {
				buf.append(new String(b, 0, n));
				for (int end; (end = buf.indexOf("\r\n\r\n")) >= 0; buf.delete(0, end + 4)) {
					String cmd = buf.substring(0, end);
					commands.add(cmd);
					if (cmd.startsWith("CopyControl\r\ncopypos")) {
						// The reply names song.mp3 at 42, which the progress screen must show as
						// 42%.
						s.getOutputStream().write("getCopyProgress\r\nsong.mp3\r\n42\r\nC\r\n\r\n".getBytes());
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Checks up to 100 rounds of 50 ms, about five seconds, idling the main looper between checks
	 * so that posted UI work runs. The final assert reports a timeout.
	 */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Creates an empty file along with any missing parent folders.
	 */
	static File touch(File f) throws Exception {
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		return f;
	}

	@Test
	public void picksTheBoxThenPlaysViewsAndCopiesFiles() throws Exception {
		// The files go under the external storage root, and auth carries that same root.
		File root = Environment.getExternalStorageDirectory();
		File song = touch(new File(root, "music/song.mp3"));
		File photo = touch(new File(root, "DCIM/Camera/photo.jpg"));
		// The web server the app binds; its port goes to the box in auth.
		IBinder web = Robolectric.buildService(WebServer.class).create().get().onBind(null);
		// Makes bindService for WebServer hand back this binder, so the app and this code read the
		// same port.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), WebServer.class), web);
		// Port 0 takes any free port.
		ServerSocket box = new ServerSocket(0);
		new Thread(() -> serve(box)).start();

		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		// No box saved for this network: the picker opens, and its pick comes back.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(FindDeviceActivity.class.getName(), pick.getComponent().getClassName());
		// The result carries the fake box's loopback address and port, with speakerPort 0.
		Intent result = new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", box.getLocalPort())
				.putExtra("deviceName", "box").putExtra("speakerPort", 0);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
		// The auth line carries the storage root, then the web server's port, then a fixed last
		// field.
		String auth = "auth\r\n" + root.getAbsolutePath() + " " + HttpServerStub.asInterface(web).getPort() + " onelong";
		waitUntil(() -> commands.contains(auth));
		assertEquals("box", a.app.getDeviceName());
		assertEquals("127.0.0.1", a.getPreferences(Activity.MODE_PRIVATE).getString("device_ip", null));

		// The scan must have found both files before any tab is used.
		waitUntil(() -> a.allFiles.size() == 2);
		a.audioTab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(song), a.visibleFiles);
		// Clicking the only audio item opens it on the box with its encoded path and type, and
		// starts the player.
		a.listView.performItemClick(null, 0, 0);
		waitUntil(() -> commands.contains("Openfile\r\nOpen " + UrlCodec.encodePath(song.getAbsolutePath()) + " audio/mpeg"));
		assertEquals(RemotePlayer.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MainActivity.playlistMode);

		// Images: the folder first, then its pictures; the viewer opens the picture itself.
		a.imageTab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(photo.getParentFile()), a.visibleFiles);
		// The first click opens the folder, which leaves its one picture visible. The second click
		// opens the viewer.
		a.gridView.performItemClick(null, 0, 0);
		assertEquals(List.of(photo), a.visibleFiles);
		a.gridView.performItemClick(null, 0, 0);
		assertEquals(ImageControl.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(photo, a.app.getFile());

		// Copy: a long press asks, OK sends the copy request and the progress screen follows the box.
		a.fileTab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.navigateTo(song.getParentFile());
		// A long press on the first item of the music folder, which is the song.
		a.onItemLongClick(a.listView, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> commands.contains("CopyControl\r\ncopy " + UrlCodec.encodePath(song.getAbsolutePath())));
		Intent copy = shadowOf(a).getNextStartedActivity();
		// The copy screen is built from the very intent that the main screen started.
		CopyFileActivity progress = Robolectric.buildActivity(CopyFileActivity.class, copy).setup().get();
		assertEquals("song.mp3", progress.fileNameView.getText().toString());
		// Waits until the box's progress reply of 42 reaches the bar.
		waitUntil(() -> progress.progressBar.getProgress() == 42);
		assertEquals("42%", progress.progressTextView.getText().toString());
		progress.finish();
		c.destroy();
		box.close();
	}
}
