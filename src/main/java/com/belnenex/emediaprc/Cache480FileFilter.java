package com.belnenex.emediaprc;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Picks the files of a folder that the 480x320 thumbnail cache takes: jpg, jpeg and png images.
 */
class Cache480FileFilter implements FileFilter {
	final CacheServer server;

	Cache480FileFilter(CacheServer server) {
		this.server = server;
	}

	@Override
	public boolean accept(File file) {
		String name = file.getName().toLowerCase(Locale.US);
		return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg")
				|| name.endsWith(".png"));
	}
}
