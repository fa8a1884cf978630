/*
 * Dialog button handler that opens the system Wi-Fi settings screen without finishing the device
 * search activity.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;
import android.content.Intent;

class WifiSettingsClickListener implements DialogInterface.OnClickListener {
	final FindDeviceActivity activity;
	WifiSettingsClickListener(FindDeviceActivity findDeviceActivity) {
		activity = findDeviceActivity;
	}
	@Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }
}
