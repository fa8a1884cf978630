/*
 * Click handler that asks the main activity to open the keyboard screen.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.View;

class OpenKeyboardClickListener implements View.OnClickListener {
	final RemoteMainActivity activity;

	OpenKeyboardClickListener(RemoteMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openActivity(KeyboardActivity.class);
	}
	
}
