/*
 * Each click starts a new HotspotScanTask for the activity, with no arguments.
 */
package com.belnenex.emediaprc;

import android.view.View;

class ConnectClickListener implements View.OnClickListener {
	final AutoConnectWifiActivity activity;
	
	ConnectClickListener(AutoConnectWifiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		new HotspotScanTask(activity)
				.execute(new String[0]);
	}
}
