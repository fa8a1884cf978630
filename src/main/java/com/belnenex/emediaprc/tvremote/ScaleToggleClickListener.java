/*
 * Toggles the screen view between letterboxed and stretched display. When stretching, it
 * recomputes the controller's scale from the view's current size so touches map onto the stretched
 * frame.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.View;
import android.widget.ImageView;

class ScaleToggleClickListener implements View.OnClickListener {
	final RemoteMainActivity activity;

	ScaleToggleClickListener(RemoteMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.screenView.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
			activity.screenView.setScaleType(ImageView.ScaleType.FIT_XY);
			int width = activity.screenView.getWidth();
			int height = activity.screenView.getHeight();
			 activity.remoteController.setScale(1.0f, 1.0f, width, height);
		} else {
			activity.screenView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
}
