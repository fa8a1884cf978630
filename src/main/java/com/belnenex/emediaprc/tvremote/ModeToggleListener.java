/*
 * Toggles between two input modes on each click, tracked by the activity's modeSwitched flag.
 * Turning it on sets scale 1 by 2, sends switch 1 and shows the mode0 text with the slide icon.
 * Turning it off sends switch 0, restores 1.5 by 1.5, and shows the mode1 text with the touchpad
 * icon.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.View;
import android.widget.Button;

import com.belnenex.emediaprc.R;

class ModeToggleListener implements View.OnClickListener {
    final RemoteMainActivity activity;
	private final Button button;

	ModeToggleListener(RemoteMainActivity activity, Button button) {
		this.activity=activity;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		if (activity.modeSwitched == false) {
			activity.modeSwitched = true;
			activity.remoteController.initScale(1f, 2f);
			activity.remoteController.sendSwitch(1);
			button.setText(R.string.function_mode0);
			activity.modeIcon.setImageResource(R.drawable.slide_icon);
		} else {
			activity.modeSwitched = false;
			activity.remoteController.sendSwitch(0);
			activity.remoteController.initScale(1.5f, 1.5f);
			button.setText(R.string.function_mode1);
			activity.modeIcon.setImageResource(R.drawable.touchpad_icon);
		}
	}
}
