/*
 * Checks the viewer's neighbour bookkeeping and the matrix arithmetic of ZoomImageView. The first
 * test drives the activity's handler directly with message 2 and reads position, previousPath and
 * nextPath after each step. The second lays a view out at 400 by 400 and reads the translation
 * from the image matrix, where index 2 is x and index 5 is y.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the image viewer rests on: neighbours, wrap-around, and the image's zoom/pan/fit. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Calls handleMessage directly instead of posting the message, so the step is finished when
	 * this returns.
	 */
	private static void advance(ImageControl ic) {
		ic.handler.handleMessage(ic.handler.obtainMessage(2));
	}

	@Test
	public void neighboursAndWrapAround() throws Exception {
		File[] f = ImageControlTest.images(tmp.getRoot(), 3);
		((ContextApp) RuntimeEnvironment.getApplication()).setFile(f[1]);
		ImageControl ic = Robolectric.buildActivity(ImageControl.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The selection at index 1 has index 0 before it.
		assertEquals(1, ic.position);
		assertEquals(f[0].getPath(), ic.previousPath);
		assertEquals(f[2].getPath(), ic.nextPath);
		advance(ic);
		assertEquals(f[1].getPath(), ic.previousPath);
		assertEquals("", ic.nextPath);
		assertEquals(f[2].getName(), ic.title.getText().toString());
		// Advancing from the last index wraps to 0. Index 0 has no previous path, and its next
		// path is the file at index 1.
		advance(ic);
		assertEquals(0, ic.position);
		assertEquals("", ic.previousPath);
		assertEquals(f[1].getPath(), ic.nextPath);
		advance(ic);
		assertEquals(f[0].getPath(), ic.previousPath);
		ic.finish();
	}

	@Test
	public void zoomPanAndFit() {
		ZoomImageView v = new ZoomImageView(RuntimeEnvironment.getApplication());
		v.layout(0, 0, 400, 400);
		v.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		float[] m = new float[9];
		// Fitted: scale 2, centred vertically.
		assertEquals(2f, v.getScale(), 0.001f);
		v.getImageMatrix().getValues(m);
		// A 200 by 100 image scaled by 2 is 400 by 200, which leaves (400 - 200) / 2 = 100 pixels
		// above it.
		assertEquals(100f, m[5], 0.001f);
		// Zooming keeps the centre point in place.
		v.zoomTo(4f, 200, 200);
		v.getImageMatrix().getValues(m);
		// Going from scale 2 to 4 around x = 200 moves the left edge to 200 - (200 - 0) * 2 =
		// -200.
		assertEquals(-200f, m[2], 0.001f);
		// A pan past the left edge is pulled back to it; an image as tall as the view is centred.
		v.translateBy(300, 50);
		v.fitToBounds(true, true);
		v.getImageMatrix().getValues(m);
		// After the pan, x is 100, and the left edge of the 800-wide image is pulled back to 0.
		// Its height of 400 equals the view's, so y is centred at 0.
		assertEquals(0f, m[2], 0.001f);
		assertEquals(0f, m[5], 0.001f);
		// Zoomed out below the fit, it returns to the fitted, centred image.
		v.zoomTo(1f, 0, 0);
		v.fitToBounds(true, true);
		v.getImageMatrix().getValues(m);
		// Scale 1 is below the fitted scale of 2, so fitting restores scale 2 with x at 0 and y at
		// 100.
		assertEquals(2f, v.getScale(), 0.001f);
		assertEquals(0f, m[2], 0.001f);
		assertEquals(100f, m[5], 0.001f);
		v.rotateImage(90);
		// Rotating by 90 swaps width and height. A 100 by 200 image fits the 400 by 400 view at
		// scale 2 again.
		assertEquals(100, v.getImageWidth());
		assertEquals(200, v.getImageHeight());
		assertEquals(2f, v.getScale(), 0.001f);
	}
}
