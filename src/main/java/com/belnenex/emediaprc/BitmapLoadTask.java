package com.belnenex.emediaprc;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

/**
 * BitmapLoadTask is a runnable object to invoke the system API to
 * decode a thumnail's bitmap data for an image file. When running,
 * this runnable object will store the bitmap in a hash map of thumbnail
 * cache, and send this bitmap to a Handler object.
 * 
 */
class BitmapLoadTask implements Runnable {
	/**
	 * the path of the file to be decoded.
	 */
	private final String path;
	/**
	 * the Handler object to accept loaded images.
	 */
	private final Handler handler;
	
	final ThumbnailCache cache;
	
	private int generation;

	BitmapLoadTask(ThumbnailCache cache, int generation, String path, Handler handler) {
		this.cache = cache;
		this.path = path;
		this.handler = handler;
		this.generation = generation;
	}

	@Override
	public void run() {
		// Skips a request whose generation no longer matches MainActivity.generation; no message
		// is sent, so the callback never fires.
		if(generation == MainActivity.generation){
			Bitmap result = cache.decodeSampledBitmap(path);
			// Stored before the message is sent, so a later loadBitmap can find the entry. A null
			// result reads like a cleared entry, so the next request decodes again.
			cache.cache.put(path, new SoftReference<Bitmap>(result));
			Message msg = handler.obtainMessage(0, result);
			handler.sendMessage(msg);
		}
	}
}
