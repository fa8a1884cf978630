package com.belnenex.escreen;

import android.os.Handler;
import android.os.Looper;

import com.zalletia.escreen.ScreenCap;

import java.io.FileOutputStream;

/**
 * Worker that captures one frame for each command taken from the service queue and sends it as
 * packets. It stops after requestStop, or when interrupted while waiting.
 */
class ScreenCapThread extends Thread {
	final ScreenCapService service;
	volatile boolean stopped;

	ScreenCapThread(ScreenCapService service) {
		this.service = service;
	}

	void requestStop() {
		stopped = true;
	}

	@Override
	public void run() {
		long seq = 0;
		long diff;
		while (!stopped) {

			try {
				// Blocks until a command arrives. An interrupt sends EVENT_REMOVE_NOTIFICATION and
				// leaves the loop, so the shutdown steps below still run.
				service.commandQueue.take();
			} catch (InterruptedException e) {
				service.handler.sendEmptyMessage(ScreenCapService.EVENT_REMOVE_NOTIFICATION);
				break;
			}

			// keep at least 50 ms between two frames
			diff = 50 - (System.currentTimeMillis() - service.timestamp);
			// The timestamp is set before the sleep. Example: the last frame was 20 ms ago, so
			// diff is 30 and the thread sleeps 30 ms.
			service.timestamp = System.currentTimeMillis();
			if (diff > 0) {
				System.out.println("will sleep:" + diff);
				try {
					Thread.sleep(diff);
				} catch (InterruptedException e1) {
					break;
				}
			}
			service.updateRotation();
			byte[] data = ScreenCap.ECloudCapScreen(0, 0, service.quality);
			if (service.penWindow != null && service.penWindow.isSaved()) {
				service.penWindow.setSaved(false);
				try {
					String filename = service.storageRoot
							+ "/belnenex_image/screencap-"
							+ System.currentTimeMillis() + ".jpg";
					FileOutputStream out = new FileOutputStream(filename);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					new Handler(Looper.getMainLooper())
							.post(new SavedImageToast(this, filename));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			long now = System.currentTimeMillis();
			if (data != null) {
				service.packetSplitter.splitAndSend(
						ScreenCapService.captureFlags,
						now, seq, service.rotation, service.packetBuffer, data);
			}
			// seq advances even when capture returned null, so receivers see a gap in sequence
			// numbers.
			seq++;

		}
		// Shutdown runs in this order: mark the service stopped, drop the network receiver, send
		// EVENT_SEND_FINISH after 400 ms and EVENT_REMOVE_NOTIFICATION now, then release native
		// capture.
		service.stopped = true;
		try {
			service.unregisterReceiver(service.networkReceiver);
		} catch (Exception e) {

		}
		service.handler.sendEmptyMessageDelayed(ScreenCapService.EVENT_SEND_FINISH,
				400);
		service.handler.sendEmptyMessage(ScreenCapService.EVENT_REMOVE_NOTIFICATION);
		ScreenCap.ECloudEScreenDeinit();
	}

}
