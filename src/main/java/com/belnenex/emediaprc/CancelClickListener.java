/*
 * Dialog button handler that ends the device search activity, reporting RESULT_CANCELED to
 * whichever activity started it for a result; the dialog and the button pressed are ignored.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final FindDeviceActivity activity;
	CancelClickListener(FindDeviceActivity findDeviceActivity) {
		activity = findDeviceActivity;
	}
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
