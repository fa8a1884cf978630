package com.belnenex.emediaprc.tvremote;

import android.view.View;

class HomeKeyListener implements View.OnClickListener {
	final RemoteMainActivity activity;

	HomeKeyListener(RemoteMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// 3 is KeyEvent.KEYCODE_HOME.
		activity.remoteController.sendKey(3);
	}
}
