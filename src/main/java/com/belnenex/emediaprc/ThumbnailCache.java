package com.belnenex.emediaprc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * ThumbnailCache is the cache manager for thumbnails of image files, it manages
 * a collection of thumbnails of image files on the disk storage of the device.
 * There are two functions controlled in this manager: load thumbnails of image
 * files, drop all thumbnails.
 * 
 */

public class ThumbnailCache {
	/**
	 * Maps a file path to a SoftReference of its thumbnail, so the collector can reclaim bitmaps;
	 * an entry can outlive its bitmap.
	 */
	HashMap cache;

	public ThumbnailCache() {
		cache = new HashMap();
	}

	/**
	 * Return the cached thumbnail of an image file. If it is not cached, a task
	 * decoding it is scheduled and null is returned; the callback receives the
	 * bitmap once it has been decoded.
	 * 
	 * @param generation
	 * 		a tag compared with {@link MainActivity#generation} when the task runs;
	 * 		the bitmap is not decoded if they differ.
	 * @param filePath
	 * 		a path of the image file which the thumbnail to be decoded.
	 * @param callback
	 * 		a BitmapCallback object to be executed when the bitmap has been decoded.
	 * @return
	 * 		the cached thumbnail of the specified image file, or null.
	 */
	public Bitmap loadBitmap(int generation, String filePath, BitmapCallback callback) {
		Bitmap bmp = null;
		if (cache.containsKey(filePath)) {
			// A cleared reference gives null, and the bitmap is then decoded again below.
			bmp = ((SoftReference<Bitmap>) cache.get(filePath)).get();
			if (bmp != null) {
				return bmp;
			}
		}
		BitmapResultHandler handler = new BitmapResultHandler(this, callback, filePath);
		// No task is queued when the executor is absent or shut down, and the callback then never
		// fires for this request.
		if(MainActivity.executor != null && !MainActivity.executor.isShutdown()){
			MainActivity.executor.execute(new BitmapLoadTask(this, generation, filePath, handler));
		}
		return null;
	}

	/**
	 * Clear all cached thumbnails.
	 */
	public void clearCache(){
		if(cache != null){
			cache.clear();
		}
	}
	
	/**
	 * Decode a bitmap of an image file with a sample size taken from the
	 * larger of its height and width divided by 150, so that large images
	 * are not decoded at their full size.
	 * 
	 * @param filePath
	 * 		a path of the image file which a sampled bitmap is to be decoded from.
	 * @return
	 * 		a sampled bitmap of the specified image file.
	 */
	static Bitmap decodeSampledBitmap(String filePath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills in only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// Integer division runs before ceil, so the ratio is rounded down: 4000x3000 gives w = 26,
		// h = 20, and a sample size of 26.
		int h = (int)Math.ceil(options.outHeight / 150);
		int w = (int)Math.ceil(options.outWidth / 150);
		// Images no larger than 299 pixels on both sides keep a sample size of 1.
		if(h>1 || w>1){
			options.inSampleSize = h > w ? h : w;
		}else{
			options.inSampleSize = 1;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
