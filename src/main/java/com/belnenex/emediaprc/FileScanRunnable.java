package com.belnenex.emediaprc;

/**
 * Fills MainActivity.allFiles with every file below the storage root, off the UI thread; the tabs
 * filter it while it grows (MainHandler message 6).
 */
class FileScanRunnable implements Runnable {
	final MainActivity activity;

	FileScanRunnable(MainActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.scanFiles(activity.rootDir);
	}
}
