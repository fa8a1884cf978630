/*
 * Follows a join started by WifiConnector.connect. For connection-change and connectivity
 * broadcasts it reads the Wi-Fi network state. A lost supplicant connection re-adds and enables
 * the owner's configuration. A connected state on the requested BSSID ends the attempt with a
 * toast, unregistration, the listener callback and dialog dismissal. A supplicant state change
 * that carries an error ends the attempt and removes networkId.
 */
package com.belnenex.emediaprc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.widget.Toast;

class WifiStateReceiver extends BroadcastReceiver {
	final WifiConnector owner;

	WifiStateReceiver(WifiConnector connector) {
		owner = connector;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		NetworkInfo.State wifiState = null;
		String disconnectReason = null;
		if (!intent.getAction().equals(
				"android.net.wifi.supplicant.STATE_CHANGE")) {
			disconnectReason = intent.getStringExtra("reason");
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService("connectivity");

			NetworkInfo networkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			wifiState = networkInfo.getState();
			WifiInfo wifiInfo = owner.wifiManager
					.getConnectionInfo();

			if ((action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE"))
					&& (NetworkInfo.State.CONNECTED != wifiState)) {
				owner.connectNetwork(owner.config);
			}

			// Any mismatch keeps the attempt running. For example, a connection to another access
			// point with the same SSID is ignored, because the BSSID must equal the configured
			// one.
			if ((NetworkInfo.State.CONNECTED != wifiState)
					|| (!owner.connecting)
					|| (wifiInfo.getBSSID() == null)
					|| (!(wifiInfo.getBSSID())
							.equals(owner.config.BSSID))) {
				return;
			}
			if (wifiInfo.getSSID() != null) {
				Toast.makeText(
						owner.context,
						new StringBuilder(
								String.valueOf(owner.connectedMessage))
								.append(wifiInfo.getSSID()).toString(), Toast.LENGTH_SHORT)
						.show();
			}
			// Unregistering and clearing connecting make later broadcasts no-ops for this attempt.
			owner.context
					.unregisterReceiver(owner.receiver);
			owner.connecting = false;
			if (owner.connectionListener != null) {
				owner.connectionListener.onConnected();
			}
			owner.hideProgress();
		} else {
			if (!intent.hasExtra("supplicantError") || !owner.connecting) {
				return;
			}
			Toast.makeText(owner.context, owner.errorMessage, Toast.LENGTH_SHORT)
					.show();
			owner.wifiManager.removeNetwork(owner.networkId);
			owner.context
					.unregisterReceiver(owner.receiver);
			owner.connecting = false;
			owner.hideProgress();
		}
	}

}
