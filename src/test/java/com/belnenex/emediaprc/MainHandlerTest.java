/*
 * Drives message 6 of the main screen's handler, which filters allFiles into visibleFiles for the
 * current mode. Each test fills allFiles by hand with empty files under defaultPath/media. It then
 * sets mode and lastFileCount and runs the message on the main looper. The modes used are 3 for
 * audio, 4 for video, 5 for documents and 2 for image folders.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tab filtering rules of message 6. */
@RunWith(RobolectricTestRunner.class)
public class MainHandlerTest {
	MainActivity a;
	File dir;

	@Before
	public void start() throws Exception {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to five seconds for the executor's queued work to end before allFiles is
		// cleared.
		MainActivity.executor.shutdown();
		MainActivity.executor.awaitTermination(5, TimeUnit.SECONDS);
		dir = new File(a.defaultPath, "media");
		a.allFiles.clear();
	}

	File file(String path) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		a.allFiles.add(f);
		return f;
	}

	List<File> filter(int mode) {
		a.mode = mode;
		// Setting the count to the list's size keeps message 6 from posting itself again, as the
		// last test shows.
		a.lastFileCount = a.allFiles.size();
		a.handler.sendEmptyMessage(6);
		shadowOf(Looper.getMainLooper()).idle();
		return a.visibleFiles;
	}

	@Test
	public void eachTabKeepsItsKindOfFile() throws Exception {
		File song = file("a.mp3"), loud = file("B.MP3"), clip = file("c.mp4"), pdf = file("d.pdf"), doc = file("e.docx");
		file("f.PDF");
		file("g.bin");
		// Audio extensions match in any case, so B.MP3 is kept.
		assertEquals(List.of(song, loud), filter(3));
		assertEquals(List.of(clip), filter(4));
		// Document extensions are matched as written: ".PDF" is left out.
		assertEquals(List.of(pdf, doc), filter(5));
		// With mode 1, none of these files are kept.
		assertEquals(List.of(), filter(1));
	}

	@Test
	public void imagesTabListsEachFolderOnceCameraFirst() throws Exception {
		file("x/p1.jpg");
		file("x/p2.png");
		file("y/p3.gif");
		File camera = new File(MainActivity.cameraDirs[0]);
		camera.mkdirs();
		a.folderScanned = false;
		// The camera folder comes first although no file in it was added. Folder x holds two
		// pictures but is listed once.
		assertEquals(List.of(camera, new File(dir, "x"), new File(dir, "y")), filter(2));
	}

	@Test
	public void rescansWhileTheFileListGrows() throws Exception {
		file("a.mp3");
		filter(3);
		assertFalse(a.handler.hasMessages(6));
		File later = file("b.mp3");
		a.handler.sendEmptyMessage(6);
		shadowOf(Looper.getMainLooper()).idle();
		// The count grew from 1 to 2, so the handler stored 2 and posted message 6 again.
		assertTrue(a.handler.hasMessages(6));
		assertEquals(2, a.lastFileCount);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// The second run sees no growth and posts nothing more.
		assertFalse(a.handler.hasMessages(6));
		assertEquals(later, a.visibleFiles.get(1));
	}
}
