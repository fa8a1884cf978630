/*
 * Keeps the ScreenCapService it is built with and answers every broadcast it is registered for by
 * calling that service's stopSelf; the intent itself is never read.
 */
package com.belnenex.escreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.belnenex.emediaprc.STOP_SCREENCAPSERVICE (the ongoing notification and the main
 * screen send it) and stops the service; onDestroy then ends the capture.
 */
class StopReceiver extends BroadcastReceiver {
	final ScreenCapService service;

	StopReceiver(ScreenCapService owner) {
		this.service = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.stopSelf();
	}
}
