/*
 * Reacts to network broadcasts for the Wi-Fi join driven by AutoConnectWifiActivity. Any Wi-Fi
 * connection sets joinEnded. While scanning is set, it also reports the SSID and stores the
 * password under the BSSID. It then drops other saved configurations with the same SSID, refreshes
 * the status and clears scanning. A Wi-Fi disconnection that carries a reason shows that reason in
 * a toast.
 */
package com.belnenex.emediaprc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.widget.Toast;

import java.util.List;

class NetworkStateReceiver extends BroadcastReceiver {

	final AutoConnectWifiActivity activity;

	NetworkStateReceiver(AutoConnectWifiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String disconnectedReason = null;
		// The reason extra is only used when the broadcast reports Wi-Fi as not connected.
		disconnectedReason = intent.getStringExtra("reason");
		NetworkInfo netInfo = (NetworkInfo) intent
				.getParcelableExtra("networkInfo");
		NetworkInfo.DetailedState state = netInfo.getDetailedState();
		String stateName = state.name();
		WifiInfo myWifiInfo = activity.wifiManager
				.getConnectionInfo();
		if (netInfo.getTypeName().equalsIgnoreCase("wifi")) {
			if (netInfo.isConnected()) // 连接上的状态
			{
				// Any Wi-Fi connection sets joinEnded, even outside a scan.
				activity.joinEnded = true;
				// Clearing scanning at the end limits these steps to one connection per scan;
				// later broadcasts only set joinEnded.
				if (activity.scanning) {
					if (myWifiInfo.getSSID() != null) {
						Toast.makeText(
								activity.getApplicationContext(),
								new StringBuilder(
										String.valueOf(activity.wifiConnectedText))
										.append(myWifiInfo.getSSID()).toString(),
								Toast.LENGTH_SHORT).show();
					}
					// The preference is keyed by BSSID, so each access point keeps its own
					// password.
					if (myWifiInfo.getBSSID() != null) {
						activity.savePreference(
								myWifiInfo.getBSSID(),
								activity.password);
					}
					List<WifiConfiguration> configs = activity.wifiManager
							.getConfiguredNetworks();
					for (WifiConfiguration config : configs) {
						// Removes other saved configurations with the same SSID, keeping only the
						// one now connected. Newer platforms return the SSID already quoted.
						if ((config.SSID
								.equalsIgnoreCase("\""
										+ myWifiInfo.getSSID() + "\"")
								|| config.SSID.equalsIgnoreCase(myWifiInfo.getSSID()))
								&& (config.networkId != myWifiInfo
										.getNetworkId())) {
							activity.removeNetwork(config);
						}
					}
					// The status is refreshed after duplicates are removed and before scanning is
					// cleared.
					activity.updateStatus();
					activity.scanning = false;
				}

			} else if (!netInfo.isConnected() && disconnectedReason != null) {
				Toast.makeText(activity.getApplicationContext(),
						disconnectedReason, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
