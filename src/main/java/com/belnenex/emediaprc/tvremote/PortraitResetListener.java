/*
 * Forces portrait, flips to the next page, resets the controller to 1.5 by 1.5 and switch 0, and
 * clears modeSwitched, without reconnecting.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.pm.ActivityInfo;
import android.view.View;

class PortraitResetListener implements View.OnClickListener {
    final RemoteMainActivity activity;
	PortraitResetListener(RemoteMainActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity.viewFlipper.showNext();
		activity.remoteController.initScale(1.5f, 1.5f);
		activity.remoteController.sendSwitch(0);
		activity.modeSwitched = false;
	}
}
