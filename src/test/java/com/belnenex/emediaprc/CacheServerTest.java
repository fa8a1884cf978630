/*
 * Fills a DCIM folder under BitmapCache's storage root with large JPEG, PNG and BMP images and an
 * empty text file, starts CacheServer on that folder and waits for it to stop itself. Both the
 * .esharecache folder and its 1080p subfolder must then hold non-empty copies of only the JPEG and
 * PNG, each named $DCIM$ plus the file name.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheServerTest {
	/** A noisy image over the 640 KB below which BitmapCache decodes nothing. */
	private static File image(File dir, String name, String format) throws Exception {
		// 1300 x 1000 random pixels from seed 1 barely compress, so even the JPEG exceeds 640 KB,
		// 655360 bytes.
		BufferedImage img = new BufferedImage(1300, 1000, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int y = 0; y < 1000; y++) for (int x = 0; x < 1300; x++) img.setRGB(x, y, r.nextInt());
		File f = new File(dir, name);
		ImageIO.write(img, format, f);
		assertTrue(f.length() > 640 * 1024);
		return f;
	}

	@Test
	public void cachesTheFoldersJpgAndPngImagesOnly() throws Exception {
		// BitmapCache keeps the storage root it saw first (Robolectric gives each test another one).
		Field storage = BitmapCache.class.getDeclaredField("storageRoot");
		// storageRoot is private and static, so it is read by reflection.
		storage.setAccessible(true);
		File root = new File((String) storage.get(null));
		File dir = new File(root, "DCIM");
		dir.mkdirs();
		image(dir, "a.jpg", "jpg");
		image(dir, "b.png", "png");
		image(dir, "c.bmp", "bmp");
		new FileOutputStream(new File(dir, "notes.txt")).close();
		Intent intent = new Intent("om.belnenex.emedia.intent.CACHE_480X320").putExtra("dir", dir.getPath());
		CacheServer service = Robolectric.buildService(CacheServer.class, intent).create().startCommand(0, 1).get();
		// Polls up to 1200 times every 50 ms, about 60 s, for the service to stop itself.
		for (int i = 0; i < 1200 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
		File small = new File(root, ".esharecache"), big = new File(small, "1080p");
		for (File f : new File[] { small, big }) {
			String[] names = f.list((d, n) -> n.startsWith("$"));
			Arrays.sort(names);
			assertEquals("[$DCIM$a.jpg, $DCIM$b.png]", Arrays.toString(names));
			assertTrue(new File(f, "$DCIM$a.jpg").length() > 0 && new File(f, "$DCIM$b.png").length() > 0);
		}
	}
}
