/*
 * Joins a Wi-Fi network described by a BSSID, password and SSID. connect builds an open, WEP or
 * pre-shared-key WifiConfiguration and adds and enables it through WifiManager. It then registers
 * WifiStateReceiver for supplicant, Wi-Fi state and connectivity broadcasts, sets connecting and
 * shows the progress dialog. The receiver ends the attempt by unregistering itself, clearing
 * connecting, calling the ConnectionListener and hiding the dialog. config, networkId and
 * connecting are the state the two classes share.
 */
package com.belnenex.emediaprc;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class WifiConnector {
	WifiManager wifiManager;
	private ProgressDialog progressDialog;
	// Set only on the open path; WifiStateReceiver removes this id on a supplicant error.
	int networkId;
	String connectedMessage;
	BroadcastReceiver receiver = new WifiStateReceiver(this);
	Context context;
	String errorMessage;
	// True from a connect call until the receiver sees success or an error; the receiver ignores
	// broadcasts while it is false.
	boolean connecting;
	// The last configuration built by connect. The receiver re-adds it after a lost supplicant
	// connection and matches its BSSID on success.
	WifiConfiguration config;
	private IntentFilter intentFilter;
	ConnectionListener connectionListener;
	private String password = "";

	public WifiConnector(Context context, ProgressDialog progressDialog) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.connectedMessage = this.context.getResources().getString(
				R.string.wificonnected);

		this.connecting = false;

		this.wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		this.intentFilter = new IntentFilter();
		this.intentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
		this.intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		this.intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		this.intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	}

	// A hex WEP key must be exactly 10, 26 or 58 hex digits; any other length is treated as a text
	// key.
	private static boolean isWepHexKey(String key) {
		boolean result = false;

		int length = key.length();
		if ((length == 10) || (length == 26) || (length == 58)) {
			result = isHexString(key);
		}

		return result;
	}

	private static boolean isHexString(String value) {
		boolean result = false;

		int j;
		int c;
		// Scans from the end and stops at the first character outside 0-9, A-F or a-f. j ends
		// negative only if every character passed, so an empty string counts as hex.
		for (j = -1 + value.length(); j >= 0; j--) {
			c = value.charAt(j);
			if (((c < 48) || (c > 57)) && ((c < 65) || (c > 70))
					&& ((c < 97) || (c > 102)))
				break;
		}

		if (j < 0) {
			result = true;
		}

		return result;
	}

	void showProgress() {
		if ((this.progressDialog != null) && (!this.progressDialog.isShowing()))
			this.progressDialog.show();
	}

	public void connectNetwork(WifiConfiguration config) {
		if(config != null){
	 // The id from addNetwork is stored on the configuration, and enabling with true disables the
	 // other configured networks.
	 config.networkId = this.wifiManager
				.addNetwork(config);
	this.wifiManager.enableNetwork(config.networkId, true);
		}
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	// values holds the BSSID, password and SSID at indexes 0, 1 and 2. open builds a keyless
	// configuration, wep a WEP one, and otherwise a pre-shared key.
	public void connect(ArrayList values, boolean open, boolean wep) {
		// values must hold at least three strings; the password is kept in a field.
		String bssid = (String) values.get(0);
		this.password = ((String) values.get(1));
		String ssid = (String) values.get(2);
		if (open) {
			config = new WifiConfiguration();
			config.SSID = ("\"" + ssid + "\"");
			config.BSSID = (bssid);
			config.status = WifiConfiguration.Status.ENABLED;
			config.priority = 1;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			showProgress();
			this.networkId = this.wifiManager
					.addNetwork(config);
			this.wifiManager.enableNetwork(
					networkId, true);
			// The receiver is registered after the network is enabled, and connecting is set right
			// after, before any broadcast can be matched.
			this.context.registerReceiver(
					this.receiver, this.intentFilter);
			this.connecting = true;
		} else {
			config = new WifiConfiguration();
			config.SSID = ("\"" + ssid + "\"");
			config.BSSID = (bssid);
			if (!wep) {
				// A pre-shared key needs at least 8 characters. A 7-character password, for
				// example, shows a toast and returns before any network is added or the receiver
				// is registered.
				if ((password != null && password.length() < 8)
						|| password == null) {
					Toast.makeText(
							context,
							this.context.getResources().getString(
									R.string.wifidisconnected3), Toast.LENGTH_SHORT).show();
					return;
				}
				config.preSharedKey = ("\"" + password + "\"");
			} else {
				// A hex key is stored as is, while a text key is wrapped in quotes as the platform
				// requires for ASCII keys.
				if (isWepHexKey(password)) {
					Log.d("xxx", "HEX = True!");
					config.wepKeys[0] = password;
				} else {
					Log.d("xxx", "HEX = False!");
					config.wepKeys[0] = ("\"" + password + "\"");
				}
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				config.priority = 1;
			}
			connectNetwork(config);
			this.context.registerReceiver(
					this.receiver, this.intentFilter);
			this.connecting = true;
			showProgress();
		}
	}

	// Dismisses the dialog whether or not it is showing.
	void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			Log.e("wifitag", "dissmiss the progress");
		}
	}

}
