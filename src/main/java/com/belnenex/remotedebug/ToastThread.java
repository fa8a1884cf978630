/*
 * Shows an "Error!" toast from its own thread by preparing a Looper first; Looper.loop then blocks
 * for the life of the thread.
 */
package com.belnenex.remotedebug;

import android.os.Looper;
import android.widget.Toast;

class ToastThread extends Thread {
	final CrashHandler crashHandler;

	ToastThread(CrashHandler handler) {
		crashHandler = handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(crashHandler.context, "Error!", Toast.LENGTH_LONG)
				.show();
		Looper.loop();
	}
}
