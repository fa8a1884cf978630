package com.belnenex.emediaprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheServerTest {
	/** A noisy image well over BitmapCache's 640 KB decode threshold. */
	private static File image(File dir, String name, String format) throws Exception {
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
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, "DCIM");
		dir.mkdirs();
		image(dir, "a.jpg", "jpg");
		image(dir, "b.png", "png");
		image(dir, "c.bmp", "bmp");
		new FileOutputStream(new File(dir, "notes.txt")).close();
		Intent intent = new Intent("om.belnenex.emedia.intent.CACHE_480X320").setClass(
				Robolectric.buildService(CacheServer.class).get(), CacheServer.class);
		CacheServer service = Robolectric.buildService(CacheServer.class, intent.putExtra("dir", dir.getPath()))
				.create().startCommand(0, 1).get();
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 1200 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
		System.out.println("DBG took " + (System.currentTimeMillis() - t0));
		File small = new File(root, ".esharecache"), big = new File(small, "1080p");
		for (String name : new String[] { "$DCIM$a.jpg", "$DCIM$b.png" }) {
			assertTrue(name, new File(small, name).length() > 0);
			assertTrue(name, new File(big, name).length() > 0);
		}
		assertEquals(2, small.list((d, n) -> n.startsWith("$")).length);
		assertEquals(2, big.list().length);
	}
}
