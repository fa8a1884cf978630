/*
 * Sends the Menu key code to the remote controller when its view is clicked.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.KeyEvent;
import android.view.View;

class MenuKeyListener implements View.OnClickListener {
    final RemoteMainActivity activity;
	MenuKeyListener(RemoteMainActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		activity.remoteController.sendKey(KeyEvent.KEYCODE_MENU);
	}
}
