/*
 * Builds thumbnails for the files in a directory on an IntentService worker thread, one intent at
 * a time. The "dir" extra names the directory, and the action picks the file filter and the
 * thumbnail sizes stored in the shared BitmapCache singleton.
 */
package com.belnenex.emediaprc;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

public class CacheServer extends IntentService {

	private BitmapCache cache = BitmapCache.getInstance();

	public CacheServer() {
		super("CacheServer");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String cacheDir = intent.getStringExtra("dir");
		if (intent.getAction().equals("com.belnenex.emediaprc.intent.CACHE_1920X1080")) {
		
			File dir = new File(cacheDir);
			// A missing path or a plain file is ignored.
			if (!dir.exists() || !dir.isDirectory()) {
				return;
			}

			File[] files = dir.listFiles(new Cache1920FileFilter(this));

			// listFiles returns null on an I/O error, and nothing is cached then.
			if (files != null) {
				for (File f : files) {
					cache.cacheThumbnail1080p(f);
				}
			}
		} else if (intent.getAction().equals("om.belnenex.emedia.intent.CACHE_480X320")) {
	
			File dir = new File(cacheDir);
			if (!dir.exists() || !dir.isDirectory()) {
				return;
			}

			File[] files = dir.listFiles(new Cache480FileFilter(this));

			if (files != null) {
				for (File f : files) {
					cache.cacheThumbnail(f);
				}
				
				// Small thumbnails for every file come first, then a second pass builds the 1080p
				// ones.
				for (File f : files) {
					cache.cacheThumbnail1080p(f);
				}
			}
		}
	}
}
