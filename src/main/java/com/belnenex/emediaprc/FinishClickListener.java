/*
 * View click handler that simply calls finish on the device search activity.
 */
package com.belnenex.emediaprc;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final FindDeviceActivity activity;
	FinishClickListener(FindDeviceActivity findDeviceActivity) {
		activity = findDeviceActivity;
	}
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
