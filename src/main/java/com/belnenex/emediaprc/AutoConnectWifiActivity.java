/*
 * Lists nearby Wi-Fi access points, lets the user join one, and then finds the box on the new
 * network by UDP broadcast. refreshAccessPoints rebuilds the shared accessPoints list that
 * WifiListAdapter shows, sorted by SignalComparator. connectToAccessPoint builds a
 * WifiConfiguration, sends the box a ControlWifi command over the app's TCP socket, enables the
 * network locally and starts a WifiConnectTask. Receivers registered in onCreate follow
 * connectivity and supplicant changes, and discoverDevice hands the matching box's address back as
 * the activity result. stopRequested, set in onDestroy, ends the receive loop in discoverDevice.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AutoConnectWifiActivity extends Activity {
	static final int[] STATE_ENCRYPTED_ATTRS = new int[] { R.attr.state_encrypted };
	static final int[] EMPTY_STATE = new int[0];

	private ListView accessPointsList;
	/**
	 * Holds the row being built; refreshAccessPoints puts a new map here for each scan result, so
	 * the rows added to accessPoints are separate maps.
	 */
	private HashMap<String, Object> apEntry = new HashMap<String, Object>();
	/**
	 * Backing list of the adapter; it is changed in place and then announced with
	 * notifyDataSetChanged, so it must not be replaced by a new list.
	 */
	ArrayList<HashMap<String, Object>> accessPoints = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;

	boolean scanning;
	/**
	 * Volatile because discoverDevice polls it in its receive loop while onDestroy sets it.
	 */
	volatile boolean stopRequested;

	private BroadcastReceiver connectivityReceiver, supplicantReceiver;
	private IntentFilter connectivityFilter, supplicantFilter;

	private boolean receiversRegistered = false;
	String connectText;
	String cancelText;
	String enterPasswordText;
	boolean wifiEnabled;
	String password = "";
	WifiConfiguration wifiConfig;
	public boolean joinEnded = false;
	/** Set when a supplicant error ended the join, so the waiting task skips discovery. */
	volatile boolean supplicantFailed;
	ContextApp app;
	WifiManager wifiManager;
	private String pleaseWaitWifiText;
	String wifiConnectedText;
	String connectFailedText;
	private String checkPasswordText;
	private String wifiDisconnectedText;
	public boolean wifiScanStarted = false;
	private String enableWifiText;
	private String connectToText;
	private String connectedStatusPrefix;
	private String connectedStatusSuffix;
	String pleaseWaitText;
	/**
	 * Id returned by addNetwork for the latest join; Android returns -1 when the network could not
	 * be added.
	 */
	int networkId;
	private String statusLabel;
	private String alreadyConfiguredText;
	private String deleteText;
	private String signalStrengthText;
	String connectingText;
	private Handler handler = new Handler();
	private Button openApButton;
	/**
	 * Colon-separated SSID substrings from AppConfig; a connected SSID containing any of them
	 * hides the open-AP button.
	 */
	private String hiddenSsidList;

	void savePreference(String key, String value) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = p.edit();
		edit.putString(key, value);

		// commit writes synchronously, so the value is stored when this returns.
		edit.commit();
	}

	/**
	 * Builds a fixed 50-byte datagram: five big-endian ints at offsets 0 to 16, where the fourth
	 * holds the payload length (13 for "FindECloudBox"), then the payload from offset 20. Bytes 33
	 * to 49 stay zero.
	 */
	private void sendDiscoveryPacket(DatagramSocket ds, InetAddress inetAddress) throws IOException {
		String discoverDevice = "FindECloudBox";

		byte[] discoverData = discoverDevice.getBytes();

		byte[] packData = new byte[50];
		writeIntBigEndian(packData, 0, 0);
		writeIntBigEndian(packData, 4, 0);
		writeIntBigEndian(packData, 8, 0);
		writeIntBigEndian(packData, 12, discoverData.length);
		writeIntBigEndian(packData, 16, 0);
		System.arraycopy(discoverData, 0, packData, 20, discoverData.length);

		DatagramPacket dp = new DatagramPacket(packData, packData.length, inetAddress, 48689);
		ds.send(dp);
	}

	/**
	 * Writes b high byte first, so 13 becomes 00 00 00 0D; the caller must leave four bytes free
	 * from off.
	 */
	private static void writeIntBigEndian(byte dst[], int off, int b) {
		dst[off++] = (byte) ((b >> 24) & 0xff);
		dst[off++] = (byte) ((b >> 16) & 0xff);
		dst[off++] = (byte) ((b >> 8) & 0xff);
		dst[off++] = (byte) (b & 0xff);
	}

	/**
	 * Only hex strings of length 10, 26 or 58 pass; connectToAccessPoint passes these raw and
	 * quotes every other key as an ASCII key.
	 */
	private static boolean isValidWepKey(String key) {
		final int len = key.length();
		if (len != 10 && len != 26 && len != 58) {
			return false;
		}
		return isHexString(key);
	}

	/**
	 * Scans from the last character and rejects at the first non-hex one; an empty string returns
	 * true.
	 */
	private static boolean isHexString(String s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			final char c = s.charAt(i);
			if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f') {
				continue;
			}
			return false;
		}

		return true;
	}

	final String getPreference(String key) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns null when the key was never saved.
		return p.getString(key, null);
	}

	// Broadcasts discovery packets and waits for the current device to answer.
	final boolean discoverDevice() {
		DatagramSocket ds = null;
		boolean opened = false;
		int count = 0;
		// Binding is retried every 500 ms; count++ > 5 first holds after the seventh failed
		// attempt, so about 3.5 s of sleeps pass before giving up.
		while (true) {
			try {
				ds = new DatagramSocket(48689);
				ds.setReuseAddress(true);
				opened = true;
				break;
			} catch (SocketException e) {
				try {
					Thread.sleep(500);
					if (count++ > 5)
						break;
				} catch (Exception ex) {
				}
			}
		}

		if (!opened)
			return false;

		InetAddress inetAddress;
		try {
			// The target defaults to the limited broadcast address unless the system property
			// emediaprc.discovery.address names another host.
			inetAddress = InetAddress.getByName(System.getProperty("emediaprc.discovery.address", "255.255.255.255"));
			sendDiscoveryPacket(ds, inetAddress);

			ds.setBroadcast(true);
			// With a 500 ms receive timeout, each silent half second triggers a resend in the
			// timeout branch below.
			ds.setSoTimeout(500);
		} catch (Exception e) {
			ds.close();
			return false;
		}

		int timeouts = 0;
		// Replies from other boxes or in other formats are skipped without counting as timeouts,
		// so only silence ends the search.
		while (!stopRequested) {
			byte[] data = new byte[1024];
			DatagramPacket dp = new DatagramPacket(data, data.length);
			try {
				ds.receive(dp);
				String reply = new String(dp.getData(), 0, dp.getLength());

				if (reply.startsWith("ECloudBox516")) {
					final String deviceIp = dp.getAddress().getHostAddress();

					// Colon-separated reply fields: 1 is the device name, 2 the device port and 3
					// the speaker port. A reply with fewer fields fails here.
					String[] fields = reply.split(":");
					// Case-insensitive match against the name stored in ContextApp, so only the
					// box the app is already bound to is accepted.
					if (app.getDeviceName().equalsIgnoreCase(fields[1])) {
						ds.disconnect();
						ds.close();
						Intent intent = new Intent(this, MainActivity.class);
						intent.putExtra("deviceIp", deviceIp);
						intent.putExtra("devicePort", Integer.valueOf(fields[2]));
						intent.putExtra("deviceName", fields[1]);
						intent.putExtra("speakerPort", Integer.parseInt(fields[3]));
						this.setResult(Activity.RESULT_OK, intent);
						finish();
						return true;
					}
				}

			} catch (SocketTimeoutException e) {
				// Returns false on the 52nd straight timeout, after 51 resends and roughly 26 s
				// without a matching reply.
				if (timeouts > 50) {
					ds.disconnect();
					ds.close();
					return false;
				}
				try {
					sendDiscoveryPacket(ds, inetAddress);
				} catch (Exception ex) {
				}
				timeouts++;
			} catch (IOException e) {
			}
		}

		ds.close();
		return false;
	}

	int toSignalLevel(int rssi) {
		// Integer.MAX_VALUE stands for no reading and maps to -1; other values fall into one of
		// four levels, 0 to 3.
		if (rssi == Integer.MAX_VALUE) {
			return -1;
		}
		return WifiManager.calculateSignalLevel(rssi, 4);
	}

	void scanWhenEnabled() {
		// With Wi-Fi off the list stays empty; nothing here turns Wi-Fi on.
		if (wifiManager.isWifiEnabled()) {
			refreshAccessPoints();
		}
	}

	/**
	 * Removes the given network configuration and saves the configuration.
	 * 
	 * @param network
	 *            the network to remove
	 */
	void removeNetwork(WifiConfiguration network) {
		wifiManager.removeNetwork(network.networkId);
		// saveConfiguration persists the removal in the stored network list.
		wifiManager.saveConfiguration();
	}

	/**
	 * The command has one CRLF-terminated line per field, with the open and wep flags as 1 or 0,
	 * and ends with a blank line. Without a socket nothing is sent, and write errors are dropped.
	 */
	void sendControlWifi(String bssid, String password, String ssId, int open, int wep) {

		Socket socket = app.getSocket();

		if (null != socket) {
			try {
				String content = "ControlWifi\r\n" + bssid + "\r\n" + password + "\r\n" + ssId + "\r\n" + open + "\r\n" + wep + "\r\n\r\n";

				socket.getOutputStream().write(content.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * ap holds the BSSID at index 0, the password at 1 and the SSID at 2; the SSID is wrapped in
	 * quotes, as Android expects for a literal name.
	 */
	public void connectToAccessPoint(ArrayList<String> ap, boolean open, boolean wep) {
		String bssid = ap.get(0);
		password = ap.get(1);
		final String ssId = ap.get(2);
		if (open) {
			wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = "\"" + ssId + "\"";
			wifiConfig.BSSID = bssid;
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			wifiConfig.priority = 1;

			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

			// The box is told first, over the current socket, before setWifiEnabled and
			// enableNetwork move the phone to the new network.
			sendControlWifi(bssid, password, ssId, open ? 1 : 0, wep ? 1 : 0);

			wifiManager.setWifiEnabled(true);
			networkId = wifiManager.addNetwork(wifiConfig);
			// Passing true disables the other configured networks so the phone joins this one.
			wifiManager.enableNetwork(networkId, true);

			WifiConnectTask wifiTask = new WifiConnectTask(AutoConnectWifiActivity.this);
			wifiTask.execute();
		} else {
			wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = "\"" + ssId + "\"";
			wifiConfig.BSSID = bssid;
			if (wep) {
				// A valid hex key is stored raw; anything else is quoted so Android reads it as
				// ASCII.
				if (isValidWepKey(password)) {
					wifiConfig.wepKeys[0] = password;
				} else {
					wifiConfig.wepKeys[0] = "\"" + password + "\"";
				}

				wifiConfig.wepTxKeyIndex = 0;
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				wifiConfig.priority = 1;
			} else if (password != null && password.length() >= 8) {
				wifiConfig.preSharedKey = "\"" + password + "\"";
			} else {
				Toast.makeText(getApplicationContext(), checkPasswordText, Toast.LENGTH_SHORT).show();
				refreshAccessPoints();
				return;
			}

			wifiConfig.status = WifiConfiguration.Status.ENABLED;

			sendControlWifi(bssid, password, ssId, open ? 1 : 0, wep ? 1 : 0);

			wifiManager.setWifiEnabled(true);
			networkId = wifiManager.addNetwork(wifiConfig);
			wifiManager.enableNetwork(networkId, true);

			WifiConnectTask wifiTask = new WifiConnectTask(AutoConnectWifiActivity.this);
			wifiTask.execute();
		}

	}

	public void refreshAccessPoints() {

		accessPoints.clear();
		apEntry.clear();
		// startScan only requests a scan; getScanResults returns the latest results on hand, which
		// may come from an earlier scan.
		wifiManager.startScan();
		List<ScanResult> results = wifiManager.getScanResults();

		WifiInfo curWifi = wifiManager.getConnectionInfo();

		if (results != null) {

			for (ScanResult result : results) {

				// Leaves out the box's own network (SSID equal to the device name, ignoring case)
				// and the access point the phone is already joined to.
				if (result.SSID.equalsIgnoreCase(app.getDeviceName())
						|| (curWifi != null && curWifi.getBSSID() != null && curWifi.getBSSID().equals(result.BSSID)))
					continue;

				apEntry = new HashMap<String, Object>();
				apEntry.put("Id", result.BSSID);
				apEntry.put("Name", result.SSID);
				apEntry.put("BSSID", result.BSSID);
				apEntry.put("Signal", signalStrengthText + result.level + "dBm");

				apEntry.put("level", result.level);
				apEntry.put("capabilites", result.capabilities);

				// WEP is tested before WPA, so capabilities naming both show the WEP icon; a
				// network matching neither is shown as open.
				if (result.capabilities.contains("WEP")) {
					apEntry.put("Type", R.drawable.wifi_wep);
				} else if (result.capabilities.contains("WPA")) {
					apEntry.put("Type", R.drawable.wifi_wpa);
				} else {
					apEntry.put("Type", R.drawable.wifi_open);
				}
				apEntry.put("Button", R.drawable.connect);
				accessPoints.add(apEntry);
			}
		}
		// Sorting happens after the list is filled, so the adapter is notified only once, with the
		// final order.
		Collections.sort(accessPoints, new SignalComparator(this));

		adapter.notifyDataSetChanged();
	}

	public void showAlreadyConfiguredDialog(ArrayList<String> apList, boolean open, boolean wep) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alreadyConfiguredText).setTitle(R.string.tips).setCancelable(true)
				.setPositiveButton(connectText, new ConnectDialogListener(this, apList, open, wep));
		// The positive button joins again through ConnectDialogListener; the negative one goes to
		// ConnectSsidListener.
		builder.setNegativeButton(deleteText, new ConnectSsidListener(this, apList));

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void updateStatus() {

		TextView status = (TextView) findViewById(R.id.status);
		WifiInfo curWifi = wifiManager.getConnectionInfo();
		// A null BSSID means no current connection, and the status text is then left as it is.
		if (curWifi.getBSSID() != null) {
			status.setText(wifiConnectedText + " " + curWifi.getSSID() + connectedStatusPrefix + " " + curWifi.getBSSID() + connectedStatusSuffix
					+ " " + curWifi.getLinkSpeed() + "MBps" + "\r\n" + "\r\n" + getResources().getString(R.string.connect_tip));

			String[] ssidList = hiddenSsidList.split(":");
			for (String prefix : ssidList) {
				if (curWifi.getSSID().contains(prefix)) {
					openApButton.setVisibility(View.GONE);
				}
			}
		}
	}

	void openWifiAp() {
		Socket socket = app.getSocket();
		if (null != socket) {
			if (null != socket) {
				try {

					// Command name line, value 1, then the blank line that ends each command sent
					// to the box.
					String content = "OpenWifiAP\r\n1\r\n\r\n";

					socket.getOutputStream().write(content.getBytes());
					socket.getOutputStream().flush();
				} catch (IOException e) {

				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		this.setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.auto_connect_wifi);

		app = (ContextApp) getApplication();

		try {
			InputStream inputStream = getResources().openRawResource(R.raw.update);
			AppConfig appConfig = AppConfig.getInstance(inputStream);
			hiddenSsidList = appConfig.getDevicePrefix();
			inputStream.close();
		} catch (Exception e1) {
		}

		connectedStatusPrefix = getResources().getString(R.string.statusconnected2);
		connectedStatusSuffix = getResources().getString(R.string.statusconnected3);
		statusLabel = getResources().getString(R.string.status);
		wifiConnectedText = getResources().getString(R.string.wificonnected);
		wifiDisconnectedText = getResources().getString(R.string.wifidisconnected);
		connectFailedText = getResources().getString(R.string.wifidisconnected2);
		checkPasswordText = getResources().getString(R.string.wifidisconnected3);
		pleaseWaitWifiText = getResources().getString(R.string.pleasewaitwifi);
		pleaseWaitText = getResources().getString(R.string.pleasewait);
		enableWifiText = getResources().getString(R.string.pleaseenablewifi);
		connectToText = getResources().getString(R.string.connectto);
		connectText = getResources().getString(R.string.connect);
		enterPasswordText = getResources().getString(R.string.enterpassword);
		cancelText = getResources().getString(R.string.cancel);
		signalStrengthText = getResources().getString(R.string.signalstrength);
		connectingText = getResources().getString(R.string.connecting);
		alreadyConfiguredText = getResources().getString(R.string.alreadyconfigured);
		deleteText = getResources().getString(R.string.delete);
		openApButton = (Button) findViewById(R.id.open_ap);
		openApButton.setOnClickListener(new ConnectClickListener(this));

		app = (ContextApp) getApplication();
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo curWifi = wifiManager.getConnectionInfo();
		if (curWifi.getBSSID() != null) {
			TextView status = (TextView) findViewById(R.id.status);
			status.setText(wifiConnectedText + " " + curWifi.getSSID() + connectedStatusPrefix + " " + curWifi.getBSSID() + connectedStatusSuffix
					+ " " + curWifi.getLinkSpeed() + "MBps" + "\r\n" + "\r\n" + getResources().getString(R.string.connect_tip));

			String[] ssidList = hiddenSsidList.split(":");
			for (String prefix : ssidList) {
				if (curWifi.getSSID().contains(prefix)) {
					openApButton.setVisibility(View.GONE);
				}
			}
		}

		connectivityReceiver = new NetworkStateReceiver(this);
		connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The filter also matches broadcasts whose action is the plain string "reason".
		connectivityFilter.addAction("reason");
		supplicantFilter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

		supplicantReceiver = new SupplicantStateReceiver(this);

		registerReceiver(connectivityReceiver, connectivityFilter);

		registerReceiver(supplicantReceiver, supplicantFilter);

		receiversRegistered = true;

		accessPointsList = (ListView) findViewById(R.id.accesspointslist);
		accessPointsList.setTextFilterEnabled(true);

		adapter = new WifiListAdapter(this, this, accessPoints, R.layout.listitem, new String[] { "Id", "Name", "BSSID", "Signal", "Type", "Button" },
				new int[] { R.id.apID, R.id.name, R.id.bssid, R.id.signal, R.id.wifitype });
		accessPointsList.setAdapter(adapter);

		scanWhenEnabled();
	}

	@Override
	protected void onDestroy() {
		// receiversRegistered stops a second unregister from throwing.
		if (receiversRegistered && connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
			unregisterReceiver(supplicantReceiver);
			receiversRegistered = false;
		}
		// Ends any discoverDevice loop still waiting for replies.
		stopRequested = true;

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// HeartBeatServer runs while this screen is paused and is stopped again in onResume.
		startService(new Intent(getApplicationContext(), HeartBeatServer.class));
		super.onPause();
	}

	@Override
	protected void onResume() {

		stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
		super.onResume();
	}
}
