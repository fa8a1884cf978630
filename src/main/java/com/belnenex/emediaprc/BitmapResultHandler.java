package com.belnenex.emediaprc;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * BitmapResultHandler is used to create a Handler object for BitmapLoadTask
 * to send the loaded bitmap to UI thread. When a BitmapResultHandler 
 * receives a message, it passes the bitmap to its BitmapCallback.
 * 
 */
class BitmapResultHandler extends Handler {
	/**
	 * a BitmapCallback object to be invoked with loaded bitmaps.
	 */
	private final BitmapCallback listener;
	/**
	 * the path of the decoded image file, passed back to the callback.
	 */
	private final String path;

	final ThumbnailCache cache;
	
	BitmapResultHandler(ThumbnailCache cache, BitmapCallback listener, String path) {
		this.cache = cache;
		this.listener = listener;
		this.path = path;
	}

	/**
	 * Runs on the thread that created this handler in loadBitmap, not on the executor thread. The
	 * result can be null if the file could not be decoded.
	 */
	@Override
	public void handleMessage(Message message) {
		Bitmap result = (Bitmap) message.obj;
		listener.onBitmapLoaded(result, path);
	}
}
