/*
 * Tests the update check that FindDeviceActivity starts when it opens. A local HttpServer serves
 * the update description from xml and, for any other path under /emedia/, the apk bytes; it counts
 * the descriptions it serves in checks. openBoxList sets the description, launches the activity,
 * waits for exactly one new check and then for a dialog. acceptAndDownload presses the offer's
 * positive button and waits for the progress dialog to close. The tests then look at the saved
 * file and the install intent that follows; the last test feeds UpdateInfoParser a cut-off
 * document directly.
 */
package com.belnenex.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.belnenex.emediaprc.FindDeviceActivity;
import com.belnenex.emediaprc.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
	/** The update server of res/raw/update.xml (updates.example is 127.0.0.1 in stubs/hosts). */
	HttpServer server;
	/**
	 * Volatile because the server thread reads it after the test thread writes it.
	 */
	volatile String xml;
	final byte[] apk = new byte[5000];
	final AtomicInteger checks = new AtomicInteger();
	FindDeviceActivity activity;

	@Before
	public void setUp() throws Exception {
		System.setProperty("emediaprc.discovery.address", "127.0.0.1");
		// External storage must read as mounted, since the download is expected to be saved there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fixed seed makes the apk bytes the same on every run.
		new Random(7).nextBytes(apk);
		for (int i = 0; server == null; i++) { // the last test's server may hold the port a moment
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
			} catch (BindException busy) {
				// Gives up after 51 waits of 100 ms, about 5 s, and rethrows the bind error.
				if (i > 50) throw busy;
				Thread.sleep(100);
			}
		}
		server.createContext("/emedia/", ex -> {
			boolean check = ex.getRequestURI().getPath().equals("/emedia/update.xml");
			// Every other path, such as new.apk, gets the apk bytes.
			byte[] body = check ? xml.getBytes("UTF-8") : apk;
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			// The count is raised only after the exchange is closed, so once checks rises, the
			// whole description has been sent.
			if (check) checks.incrementAndGet();
		});
		server.start();
	}

	@After
	public void tearDown() {
		if (activity != null) activity.finish();
		server.stop(0);
	}

	/** Opens the box list as the app does; returns the dialog shown within 2 s of the check. */
	private Dialog openBoxList(String version, String name) throws Exception {
		xml = "<update><version>" + version + "</version><versionName>2.0</versionName><name>" + name
				+ "</name><url>http://updates.example:18080/emedia/new.apk</url><detail>New</detail></update>";
		int before = checks.get();
		activity = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
		// Waits up to 5 s (100 x 50 ms). Comparing with the count taken before the launch tells
		// this check apart from an earlier test's.
		for (int i = 0; i < 100 && checks.get() == before; i++) Thread.sleep(50);
		assertEquals(before + 1, checks.get());
		// The main looper is idled between sleeps so that a dialog posted to the main thread gets
		// shown; after about 2 s with none, the helper returns null.
		for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	private Dialog acceptAndDownload(Dialog offer) throws Exception {
		((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The click must replace the offer with a new dialog, the progress one.
		assertNotSame(offer, progress);
		// Waits up to 5 s for the download to finish and close the progress dialog.
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		return progress;
	}

	@Test
	public void updateIsOfferedOnlyWhenNewerThenDownloadedAndInstalled() throws Exception {
		// An equal version gives no offer, so only a higher one counts as newer.
		assertNull(openBoxList("1", "new.apk")); // installed versionCode is 1
		activity.finish();
		Dialog offer = openBoxList("2", "new.apk");
		assertTrue(offer.isShowing());
		assertTrue(FindDeviceActivity.isRunning); // no box is picked under the dialog
		Dialog progress = acceptAndDownload(offer);
		ProgressBar bar = progress.findViewById(R.id.update_progress);
		assertFalse(bar.isIndeterminate()); // a bar that shows the download's percent
		assertTrue(bar.getProgress() >= 99);
		// The file is named by the description's name and saved under download/ on external
		// storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "download/new.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getPath(), install.getData().getPath());
	}

	@Test
	public void downloadNameOutsideDownloadDirIsRefused() throws Exception {
		// With ../ the name would escape download/ into the storage root; the test expects no such
		// file and no install intent.
		acceptAndDownload(openBoxList("2", "../evil.apk"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.apk").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updateInfoKeepsWhatWasReadBeforeAnError() {
		// The document ends inside detail, so parsing fails there. The values read earlier are
		// still returned, and they are found by tag name even though they sit inside app.
		HashMap info = new UpdateInfoParser().parseUpdateInfo(new ByteArrayInputStream(
				"<update><app><version>3</version><url>http://h/a.apk</url></app><detail>x".getBytes()));
		assertEquals("3", info.get("version"));
		assertEquals("http://h/a.apk", info.get("url"));
		// The detail element was never closed, so its text is not stored.
		assertNull(info.get("detail"));
	}
}
