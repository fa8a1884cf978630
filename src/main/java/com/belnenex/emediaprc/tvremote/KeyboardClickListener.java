/*
 * Opens the keyboard screen from the main remote screen on click.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.View;

class KeyboardClickListener implements View.OnClickListener {
    final RemoteMainActivity activity;
	KeyboardClickListener(RemoteMainActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		activity.openActivity(KeyboardActivity.class);
	}
}
