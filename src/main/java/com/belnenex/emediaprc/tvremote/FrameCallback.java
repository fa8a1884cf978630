package com.belnenex.emediaprc.tvremote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Takes each completed frame, copies its bytes, updates the static frame timing and size counters,
 * and queues the copy for decoding; incomplete frames are ignored.
 */
class FrameCallback implements FrameListener {
	final RemoteMainActivity activity;

	FrameCallback(RemoteMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFrame(int frameId, ByteArrayOutputStream bos, boolean complete, String ip) {
		if (complete) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(bos.size());
			try {
				bos.writeTo(out);
			} catch (IOException e) {
				e.printStackTrace();
			}
			RemoteMainActivity.lastFrameTime = System.currentTimeMillis();

			// firstFrameTime is set only once, by the first complete frame after it was zero.
			if (RemoteMainActivity.firstFrameTime == 0) {
				RemoteMainActivity.firstFrameTime = System.currentTimeMillis();
			}
			RemoteMainActivity.frameCount++;
			RemoteMainActivity.lastFrameSize = out.size();
			// Clearing before the offer drops any frame still waiting, so the decoder works on the
			// newest one.
			activity.bitmapDataQueue.clear();
			activity.bitmapDataQueue.offer(out);
			activity.lastFrameConnectTime = activity.lastConnectTime;
		}
	}
}
