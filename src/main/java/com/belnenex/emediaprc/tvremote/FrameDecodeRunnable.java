package com.belnenex.emediaprc.tvremote;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Decode loop that runs until stopped is set. It takes queued frame bytes, decodes them into a
 * Bitmap stored on the activity, and posts message 0 to the activity's handler.
 */
class FrameDecodeRunnable implements Runnable {
	final RemoteMainActivity activity;

	FrameDecodeRunnable(RemoteMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		while (!activity.stopped) {
			try {
				if (activity.bitmapDataQueue.size() > 1) {
					Log.d("displayThread", "mBitmapDataQueue.size() > 1, remove 1 jpg");
				}
				// take blocks until a frame arrives. Any exception is swallowed, and the loop then
				// checks stopped again; frameBitmap becomes null when the bytes cannot be decoded.
				ByteArrayOutputStream bos = activity.bitmapDataQueue.take();

				byte[] buf = bos.toByteArray();

				activity.frameBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
				activity.handler.sendEmptyMessage(0);
			} catch (Exception ex) {
			}
		}
	}
}
