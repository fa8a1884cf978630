/*
 * Click listener for the remote's Back button. It forwards KEYCODE_BACK through the activity's
 * shared RemoteController.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener implements View.OnClickListener {
	final RemoteMainActivity activity;

	BackKeyListener(RemoteMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Sends Back to the receiver, which also vibrates the device.
		activity.remoteController.sendKey(KeyEvent.KEYCODE_BACK);
	}
}
