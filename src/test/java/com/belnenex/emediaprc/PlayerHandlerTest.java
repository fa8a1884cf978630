/*
 * Feeds message 0 to RemotePlayer's UI handler by hand, with chosen currentPosition values, and
 * checks how the player moves through the playlist or closes. No box is connected, so report is
 * the only source of state. Each player is built on a fresh folder whose first file is the app's
 * current file. As the assertions show, -2 ends a track, -3 is a stop, -4 is previous and -1 is a
 * failure.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A player on a folder of these files, opened on the first, no box, position polling off. */
	RemotePlayer player(String... names) throws Exception {
		File dir = tmp.newFolder();
		for (String name : names)
			new File(dir, name).createNewFile();
		((ContextApp) RuntimeEnvironment.getApplication()).setFile(new File(dir, names[0]));
		MainActivity.playlistMode = false;
		RemotePlayer p = Robolectric.buildActivity(RemotePlayer.class).setup().get();
		p.pollPosition = false;
		p.stopRequested = true;
		return p;
	}

	static void report(RemotePlayer p, int position) {
		p.currentPosition = position;
		// The message is handled synchronously, so its effect is visible when report returns.
		p.uiHandler.handleMessage(Message.obtain(p.uiHandler, 0));
	}

	@Test
	public void endOfTrackNeedsThreeReportsInARowThenFollowsTheLoopMode() throws Exception {
		RemotePlayer p = player("a.mp3", "b.mp3", "c.mp3");
		p.currentIndex = 2;
		report(p, -2);
		report(p, -2);
		// A real position between end reports resets the count, so three more in a row are needed.
		report(p, 5000);
		report(p, -2);
		report(p, -2);
		assertEquals(2, p.currentIndex);
		report(p, -2);
		assertEquals("after the last track the list starts again", 0, p.currentIndex);

		p.findViewById(R.id.music_loop).performClick();
		// Starting from the mode the player opened with, the first click gives 2 and the second
		// gives 0.
		assertEquals(2, p.loopMode);
		p.findViewById(R.id.music_loop).performClick();
		assertEquals(0, p.loopMode);
		p.currentIndex = 1;
		p.titleView.setText("");
		for (int i = 0; i < 3; i++)
			report(p, -2);
		// With loopMode 0, three end reports keep index 1 and set the title back to that track's
		// name.
		assertEquals(1, p.currentIndex);
		assertEquals(p.playlistAdapter.items.get(1).getName(), p.titleView.getText().toString());
	}

	@Test
	public void boxReportsPreviousStopAndFailure() throws Exception {
		RemotePlayer p = player("a.mp3", "b.mp3", "c.mp3");
		p.currentIndex = 1;
		report(p, -4);
		assertEquals(0, p.currentIndex);
		report(p, -4);
		// At index 0, a previous report stays put and shows the firstplay toast.
		assertEquals(0, p.currentIndex);
		assertEquals(p.getString(R.string.firstplay), ShadowToast.getTextOfLatestToast());

		// One stop report is forgotten after five seconds; two within them close the player.
		report(p, -3);
		// Six seconds clears the single stop report, so the next one counts as the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		report(p, -3);
		assertFalse(p.isFinishing());
		report(p, -3);
		assertTrue(p.isFinishing());

		RemotePlayer failed = player("a.mp3", "b.mp3", "c.mp3");
		report(failed, -1);
		// The expected text is read through p, which shares the app's resources with failed.
		assertEquals(p.getString(R.string.checkout), ShadowToast.getTextOfLatestToast());
		assertTrue(failed.isFinishing());
	}

	@Test
	public void videoHasNoPlaylistSoItsEndAndTheBoxPreviousKeyKeepThePlayerOpen() throws Exception {
		RemotePlayer p = player("clip.mp4");
		for (int i = 0; i < 3; i++)
			report(p, -2);
		report(p, -4);
		assertFalse(p.isFinishing());
		// A lone video stays open through end and previous reports, and its title drops the
		// extension.
		assertEquals("clip", p.titleView.getText().toString());
	}
}
