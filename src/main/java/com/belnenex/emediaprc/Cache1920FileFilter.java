package com.belnenex.emediaprc;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Picks the files of a folder that the 1920x1080 cache takes: jpg, jpeg and png images.
 */
class Cache1920FileFilter implements FileFilter {
	final CacheServer server;

	Cache1920FileFilter(CacheServer server) {
		this.server = server;
	}

	@Override
	public boolean accept(File file) {
		String name = file.getName().toLowerCase(Locale.US);
		return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg")
				|| name.endsWith(".png"));
	}
}
