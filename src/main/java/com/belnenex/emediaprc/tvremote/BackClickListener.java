/*
 * Handles the back button. When exitOnBack is set it closes the screen. Otherwise it returns to
 * portrait and the other flipper page, resets the controller scale and mode to match modeSwitched,
 * shows the loading views and starts the connection again.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.pm.ActivityInfo;
import android.view.View;

class BackClickListener implements View.OnClickListener {
    final RemoteMainActivity activity;
	BackClickListener(RemoteMainActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		if(activity.exitOnBack)
		{		
			activity.finish();
		}
		else
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			activity.viewFlipper.showNext();
			activity.remoteController.initScale(1.5f, 1.5f);
			activity.remoteController.sendSwitch(0);
			activity.modeSwitched = false;
			activity.mirrorView.setVisibility(View.GONE);
			activity.loadingView.setVisibility(View.VISIBLE);
			activity.loadingHint.setVisibility(View.VISIBLE);
			activity.startConnection();
		}
	}
}
