package com.belnenex.emediaprc;

/**
 * Picks the files of a folder that the 1920x1080 cache takes: the same images as the 480x320
 * thumbnail cache.
 */
class Cache1920FileFilter extends Cache480FileFilter {
	Cache1920FileFilter(CacheServer server) {
		super(server);
	}
}
