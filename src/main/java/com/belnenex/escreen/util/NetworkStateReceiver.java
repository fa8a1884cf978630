/*
 * Maps two Wi-Fi broadcasts onto the one onClose call of the Closeable it was given; a single loss
 * of Wi-Fi can call it more than once, once for disabling and again for disabled.
 */
package com.belnenex.escreen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Registered for Wi-Fi state changes while capturing. Closes the capture when Wi-Fi is switched
 * off or its network disconnects.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private Closeable closeable;

	public NetworkStateReceiver(Closeable closeable) {
		this.closeable = closeable;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra reads as WIFI_STATE_UNKNOWN and closes nothing, as do the enabling
			// and enabled states.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if (state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED) {
				closeable.onClose();
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// A null NetworkInfo, or any state but DISCONNECTED, leaves the capture open.
			if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED) {
				closeable.onClose();
			}
		}
	}
}
