package com.belnenex.emediaprc;

import android.graphics.Bitmap;

/**
 * BitmapCallback is an interface to be implemented for receiving bitmaps
 * decoded by a BitmapLoadTask, delivered on the UI thread by a
 * BitmapResultHandler.
 * 
 */
public interface BitmapCallback {
	/**
	 * invoke this callback after the BitmapLoadTask finishes running.
	 * @param bmp
	 *    the sampled bitmap decoded by the BitmapLoadTask.
	 * @param path
	 *    the path of the image file.
	 */
	void onBitmapLoaded(Bitmap bmp, String path);
}
