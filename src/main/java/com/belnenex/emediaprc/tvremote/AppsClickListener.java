/*
 * Opens the app list screen from the main remote screen when its view is clicked.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.View;

class AppsClickListener implements View.OnClickListener {
    final RemoteMainActivity activity;
	AppsClickListener(RemoteMainActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		activity.openActivity(AppsHelperActivity.class);
	}
}
