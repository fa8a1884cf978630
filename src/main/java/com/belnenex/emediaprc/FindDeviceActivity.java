/*
 * Lists media boxes found on the local network by UDP broadcast, plus Wi-Fi access points whose
 * SSID contains one of the configured prefixes, and acts on the entry the user taps. Discovery
 * runs on a background thread. scanDevices and searchFirstDevice fill the shared
 * CopyOnWriteArrayLists and post messages to the handler. Setting the volatile finished flag in
 * finish() ends their receive loops. A tap on a Wi-Fi entry starts a connection attempt. Any other
 * tap, depending on how the activity was launched, either opens a TCP socket and sends commands
 * over it or returns the device details as the activity result.
 */
package com.belnenex.emediaprc;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belnenex.emediaprc.tvremote.RemoteMainActivity;
import com.belnenex.update.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FindDeviceActivity extends ListActivity {
	// App Context
	private ContextApp app;
	// WiFi Manager
	private WifiManager wifiManager;
	// Launched with ACTION_VIEW
	private boolean isViewAction = false;

	private boolean isRescanControl=false;
	/**
	 * Set from the "isReconnect" extra; when true, tapping a discovered box connects to it, saves
	 * it to preferences and finishes.
	 */
	private boolean isReconnect = false;

	HttpServerInterface portProvider;
	// Progress Bar
	private ProgressBar progressBar;
	// Socket
	private DatagramSocket broadcastSocket;

	private ImageButton refreshButton;
	private ImageButton returnButton;

	/**
	 * IP strings of boxes already added from UDP replies, used to skip duplicates; removed again
	 * when an entry's TTL runs out.
	 */
	private List hostAddresses = new CopyOnWriteArrayList();
	List devices = new CopyOnWriteArrayList();
	/**
	 * The list backing deviceAdapter; onListItemClick indexes into this list, not devices.
	 */
	List deviceList = new CopyOnWriteArrayList();
	DeviceListAdapter deviceAdapter;
	volatile boolean searching;
	/**
	 * Set true only in finish(); volatile so the discovery thread's loops see it and stop.
	 */
	volatile boolean finished;
	private String updateUrl;
	/**
	 * Colon-separated substrings matched against scanned SSIDs; stays null if loading the config
	 * in onCreate fails.
	 */
	private String ssidFilter;
	public static boolean isRunning;
	final Lock lock = new ReentrantLock();

	private ServiceConnection serviceConnection = new DeviceServiceConnection(this);
	
	// Handler
	private Handler handler = new FindDeviceHandler(this);
	
	// Authentication
		private void sendAuth(int port, String playMode) {
			// Sends "auth", then the external storage path, port and play mode, each line ending
			// in CRLF with a blank line at the end; does nothing without a socket, and write
			// errors are only logged.
			Socket sk = app.getSocket();
			if (sk != null) {
				try {
					String mountpoint = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					String auth = "auth\r\n" + mountpoint + " " + port + " "
							+ playMode + "\r\n\r\n";
					sk.getOutputStream().write(auth.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Send Open File
		private void sendOpenFile(File file) {
			Socket sk = app.getSocket();
			if (sk != null) {
				try {
					String mountpoint = file.getAbsolutePath();
					// The path goes URL-encoded and is followed by a MIME type derived from that
					// same path.
					String content = "Openfile\r\nOpen "
							+ UrlCodec.encodePath(mountpoint) + " "
							+ MimeTypeResolver.getMimeType(mountpoint) + "\r\n\r\n";
					sk.getOutputStream().write(content.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
		private void sendDiscovery(DatagramSocket datagramsocket,
				InetAddress inetaddress) throws IOException {
			// The probe is 50 bytes: five big-endian ints, the fourth holding the payload length
			// of 13, then the payload at offset 20, so bytes 33 to 49 stay zero.
			byte payload[] = "FindECloudBox".getBytes();
			int payloadLength = payload.length;
			byte probe[] = new byte[50];
			writeInt(probe, 0, 0);
			writeInt(probe, 4, 0);
			writeInt(probe, 8, 0);
			writeInt(probe, 12, payloadLength);
			writeInt(probe, 16, 0);
			System.arraycopy(payload, 0, probe, 20, payloadLength);
			DatagramPacket datagrampacket = new DatagramPacket(probe, probe.length,
					inetaddress, 48689);
			datagramsocket.send(datagrampacket);
		}

		/**
		 * Writes value big-endian into four bytes starting at offset, so 13 becomes 00 00 00 0D.
		 * The caller must leave offset + 3 inside the array.
		 */
		private static void writeInt(byte buffer[], int offset, int value) {
			// The shift binds before the mask, so each line stores one byte, highest first.
			buffer[offset++] = (byte) (0xff & value >> 24);
			buffer[offset++] = (byte) (0xff & value >> 16);
			buffer[offset++] = (byte) (0xff & value >> 8);
			buffer[offset++] = (byte) (0xff & value);
		}
	// Search until the first new device answers
		final void searchFirstDevice() {

			// Binds the fixed port 48689, retrying every 500 ms; count runs 0 to 6, so the seventh
			// failed bind sets searching and gives up after about 3.5 s.
			DatagramSocket datagramsocket = null;
			boolean bound = false;
			
			hostAddresses.clear();
			devices.clear();
			int count = 0;
			int timeouts = 0;

			do {
				try {
					datagramsocket = new DatagramSocket(48689);
					datagramsocket.setReuseAddress(true);
					bound = true;
				} catch (SocketException socketexception) {
					try {
						Thread.sleep(500L);
						if (count > 5) {
							searching = true;
							return;
						}
						count++;
					} catch (Exception exception) {
					}
				}
			} while (!bound);

			InetAddress addr = null;
			try {
				addr = InetAddress.getByName(System.getProperty(
						"emediaprc.discovery.address", "255.255.255.255"));
				sendDiscovery(datagramsocket, addr);
				datagramsocket.setBroadcast(true);
				// With a 200 ms timeout, each quiet period becomes a SocketTimeoutException, which
				// resends the probe below.
				datagramsocket.setSoTimeout(200);
			} catch (Exception e) {
				Log.i("finddevices",
						"startConnectWifi send failed!");
				datagramsocket.close();
				return;
			}

			while (!finished) {
				byte[] rdata = new byte[1024];
				DatagramPacket packet = new DatagramPacket(rdata,
						rdata.length);
				try {
					datagramsocket.receive(packet);
					String reply = new String(packet.getData(), 0,
							packet.getLength());

					// A matching reply must carry at least four colon-separated fields; fields 1
					// to 3 and optional field 5 build the entry, with "sn=0x0000" used when field
					// 5 is absent.
					if (reply.startsWith("ECloudBox516")) {
						String deviceIp = packet.getAddress()
								.getHostAddress();
						if (!hostAddresses.contains(deviceIp)) {
							String fields[] = reply.split(":");

							// The first unseen responder is posted as message 3 and the search
							// ends at once, so later boxes are not reported.
							Message msg = new Message();
							msg.what = 3;
							msg.obj = new DeviceEntry(this, fields[1], deviceIp,
									fields[2], fields[3],
									fields.length > 5 ? fields[5] : "sn=0x0000");
							handler.sendMessage(msg);

							datagramsocket.disconnect();
							datagramsocket.close();
							return;
						}
					}

				} catch (SocketTimeoutException e) {
					// timeouts goes from 0 to 5 with a resend each time, so the seventh silent 200
					// ms window, about 1.4 s in total, ends the search with searching set.
					if (timeouts > 5) {
						datagramsocket.disconnect();
						datagramsocket.close();
						searching = true;
						return;
					}

					try {
						sendDiscovery(datagramsocket, addr);
					} catch (Exception ignored) {
					}
					timeouts++;

				} catch (IOException ex) {
				}
			}
			datagramsocket.close();
			return;
		}

	private void showNetworkUnavailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_warning)
				.setTitle(R.string.tips)
				.setMessage(R.string.network_unavailable)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new WifiSettingsClickListener(this));
		builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
		builder.create().show();
		progressBar.setVisibility(View.GONE);
	}

	// Check if WiFi is on
	private boolean isWifiOn() {
		return wifiManager.isWifiEnabled();
	}

	// Intialization
	private void initViews() {
		refreshButton = (ImageButton) findViewById(R.id.refresh);
		returnButton = (ImageButton) findViewById(R.id.ret);
		returnButton.setOnClickListener(new FinishClickListener(this));
		deviceAdapter = new DeviceListAdapter(this, deviceList);
		setListAdapter(deviceAdapter);
	}

	// Dialog creation
	public ProgressDialog createProgressDialog(String message) {
		ProgressDialog connectDialog = new ProgressDialog(this);
		connectDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		connectDialog.setMessage(message);
		connectDialog.setIndeterminate(false);
		connectDialog.setCancelable(true);
		return connectDialog;
	}

	void startDiscovery() {
		DeviceScanTask deviceScanTask = new DeviceScanTask(this);
		Thread t = new Thread(deviceScanTask);
		t.start();
	}
	
	// Search clients
	public void scanDevices() {
		// Unlike searchFirstDevice, a busy port is not retried after a delay; the next port up is
		// tried until one binds.
		DatagramSocket datagramsocket = null;
		int port = 48689;
		boolean bound = false;
		do {
			try {
				datagramsocket = new DatagramSocket(port);
				datagramsocket.setReuseAddress(true);
				bound = true;
			} catch (SocketException socketexception) {
				port++;
			}
		} while (!bound);

		boolean ready = false;
		try {
			InetAddress addr = InetAddress.getByName(System.getProperty(
						"emediaprc.discovery.address", "255.255.255.255"));
			sendDiscovery(datagramsocket, addr);
			datagramsocket.setBroadcast(true);
			// Any exception in the receive loop, including the first 500 ms without a reply, is
			// caught outside the loop and ends the UDP phase of this pass.
			datagramsocket.setSoTimeout(500);
			ready = true;
		} catch (Exception e) {
			Log.i("robin",
					"finddevices send data failed");
		}
		if (ready) {
			try {
				while (!finished) {

					byte[] rdata = new byte[1024];
					DatagramPacket packet = new DatagramPacket(rdata,
							rdata.length);
					datagramsocket.receive(packet);

					String reply = new String(packet.getData(), 0,
							packet.getLength());
					if (reply.startsWith("ECloudBox516")) {
						String deviceIp = packet.getAddress()
								.getHostAddress();
						if (!hostAddresses.contains(deviceIp)) {
							String[] values = reply.split(":");

							// A new IP is recorded in both devices and hostAddresses, so later
							// replies from it only refresh its TTL.
							devices.add(new DeviceEntry(this, values[1], deviceIp,
									values[2], values[3], values.length > 5 ? values[5] : "sn=0x0000"));
							hostAddresses.add(deviceIp);
						}
						/*
						 * this is part for detect wifi device lost
						 */
						for (Object element : devices) {
							DeviceEntry device = (DeviceEntry) element;
							if (device.deviceIp.equalsIgnoreCase(deviceIp)) {
								device.resetTtl();
							}
						}
					}
				}

			} catch (Exception e) {
			}
		}
		try {
			datagramsocket.disconnect();
			datagramsocket.close();

		} catch (Exception e) {
		}

		/* remove entries from the previous WiFi scan */
		for (int index = devices.size() - 1; index >= 0; index--) {
			if (((DeviceEntry) devices.get(index)).fromScan) {
				devices.remove(index);
			}
		}
		/* add wifi device found to devices */
		wifiManager.startScan();
		List scanResults = wifiManager.getScanResults();
		WifiInfo info = wifiManager.getConnectionInfo();
		if (scanResults != null) {
			for (Object wifidevice : scanResults) {
				ScanResult device = (ScanResult) wifidevice;
				// The access point the phone is connected to, matched by BSSID, is not listed.
				if (info != null && info.getBSSID() != null
						&& info.getBSSID().equals(device.BSSID)) {
					continue; // if wifidevice is connected
				}

				String[] devicefilters = ssidFilter.split(":");
				for (int filterIndex = 0; filterIndex < devicefilters.length; filterIndex++) {
					if (device.SSID.contains(devicefilters[filterIndex])) {
						devices.add(new DeviceEntry(this, device));
						continue;
					}
				}
			}
		}

		/*
		 * this is part for detect wifi device lost
		 */
		for (Object element : devices) {
			DeviceEntry device = (DeviceEntry) element;
			device.decrementTtl();
			if (device.getTtl() <= 5) {
				hostAddresses.remove(device.deviceIp);
				devices.remove(device);
			}
		}

		// Message 0 is posted once after each full pass.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Requires broadcastSocket to be non-null; finish checks this before calling.
	 */
	public void closeSocket() {
		broadcastSocket.disconnect();
		broadcastSocket.close();
		searching = false;
	}

	// Activity destroy
	@Override
	public void finish() {
		// Set first so the discovery loops stop at their next check.
		finished = true;
		if (broadcastSocket != null) {
			closeSocket();
		}
		// The service is bound only for ACTION_VIEW launches, so it is unbound only then.
		if (isViewAction) {
			try {
				unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.finish();
	}

	// Activity creation
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRunning = false;
		setContentView(R.layout.boxlist);
		setTitle(R.string.find_device);
		// Settings come from a raw resource; on any failure the error is logged and updateUrl and
		// ssidFilter stay null.
		try {
			InputStream stream = getResources()
					.openRawResource(R.raw.update);
			AppConfig config = AppConfig.getInstance(stream);
			updateUrl = config.getUpdateUrl();
			ssidFilter = config.getDevicePrefix();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		progressBar = (ProgressBar) findViewById(R.id.finaprogressBar);
		app = (ContextApp) getApplication();
		
		// Determine the ACTION
		isViewAction = getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_VIEW);
		isReconnect = getIntent().getBooleanExtra("isReconnect", false);
		isRescanControl = getIntent().getBooleanExtra("isResancontrol", false);

		// WIFI Manager
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		initViews();
		// Discovery starts before the Wi-Fi check, so it runs even while the network dialog is
		// shown.
		startDiscovery();
		if (!isWifiOn()) {
			// Network not avaliable
			showNetworkUnavailableDialog();
		} else {
			// A VIEW launch shares a file, so the WebServer service is started and bound here;
			// portProvider is read from it later in onListItemClick.
			if (isViewAction) {
				String serviceLabel="com.belnenex.emediaprc.intent.WEBSERVER";
			
				Intent intent = new Intent(serviceLabel);
				intent.setClass(this, WebServer.class);
				// WebServer
				startService(intent);
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			// The update check runs only when Wi-Fi is on and a URL was configured.
			if (!TextUtils.isEmpty(updateUrl)) {
				new UpdateChecker(this, updateUrl, "com.belnenex.emediaprc")
						.startCheck();
			}
		}
	}

	// Hot key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_CANCELED to the caller before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// click back to return
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		DeviceEntry devEntry = (DeviceEntry) deviceList.get(position);
		app.setBoxDeviceId(devEntry.extraInfo);
		searching = false;
		// Wi-Fi entries: WEP or WPA in capabilities marks the network as secured; anything else
		// counts as open.
		if (devEntry.fromScan) {
			ArrayList bssids = new ArrayList();
			bssids.add(devEntry.scanResult.BSSID);
			String ssid = devEntry.scanResult.SSID;
			boolean isOpenNetwork = true;
			boolean isWEP = false;
			if (devEntry.scanResult.capabilities.contains("WEP")) {
				isWEP = true;
				isOpenNetwork = false;
			} else if (devEntry.scanResult.capabilities.contains("WPA")) {
				isOpenNetwork = false;
			}
			for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
				// Saved configurations store the SSID in double quotes, so the quoted form is
				// compared, and each match is removed before connecting.
				if (wifiConfiguration.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
					int existingConfigId = wifiManager
							.updateNetwork(wifiConfiguration);
					wifiManager.removeNetwork(existingConfigId);
				}
			}
			// Only open networks get a connection attempt; the list passed on holds the BSSID,
			// "open-network" and the SSID, in that order. Every Wi-Fi tap returns without
			// finishing.
			if (isOpenNetwork) {
				bssids.add("open-network");
				bssids.add(devEntry.scanResult.SSID);
				WifiConnector connector = new WifiConnector(this,
						createProgressDialog(getString(R.string.pleasewaitwifi)));
				connector.setConnectionListener(new DeviceRefresher(this));
				connector.connect(bssids, isOpenNetwork, isWEP);
			}
			return;
		} 
		else if(isReconnect){
			try {
				DeviceEntry device = (DeviceEntry) deviceList.get(position);
				Socket sk = new Socket(InetAddress.getByName(device.deviceIp),
						device.devicePort);
				app.setConnection(sk, device.deviceIp, device.devicePort);
				if (app.getWebServerPort() != 0) {
					sendAuth(app.getWebServerPort(), "onelong");
				}

				// Remember Last Configuration
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putBoolean("device_config", true).commit();
				editor.putString("device_name", device.deviceName)
						.commit();
				editor.putString("device_ip", device.deviceIp)
						.commit();
				editor.putInt("device_port", device.devicePort)
						.commit();
				editor.putInt("device_speaker_port", device.speakerPort)
						.commit();
				finish();
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The file path comes from the intent data, and the MIME type from the intent type; a
		// cache service is started for the file's parent directory.
		if (isViewAction) {
			// When device is view
			String mountpoint = getIntent().getData()
					.getPath();
			String mimetype = getIntent().getType();
			File file = new File(mountpoint);
			app.setFile(file);

			String serviceLabel = "om.belnenex.emedia.intent.CACHE_480X320";
			// Start cache service
			Intent intent = new Intent(serviceLabel);
			intent.setClass(this, CacheServer.class);
			intent.putExtra("dir", file.getParent());
			// Start Cache
			startService(intent);

			try {
				DeviceEntry device = (DeviceEntry) deviceList.get(position);
				// Making connection
				Socket sk = new Socket(InetAddress.getByName(device.deviceIp),
						device.devicePort);
				app.setConnection(sk, device.deviceIp, device.devicePort);
				// Port 8000 is used when getPort throws, for example while portProvider is still
				// null.
				int serverPort = 8000;
				try {
					serverPort = portProvider.getPort();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Remember the device
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putBoolean("device_config", true).commit();
				editor.putString("device_name", device.deviceName)
						.commit();
				editor.putString("device_ip", device.deviceIp)
						.commit();
				editor.putInt("device_port", device.devicePort)
						.commit();
				editor.putInt("device_speaker_port", device.speakerPort)
						.commit();
				// Authentication
				app.setWebServerPort(serverPort);
				sendAuth(serverPort, "onelong");
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Non-image files get an open-file command. Video and audio then open RemotePlayer,
			// and images open ImageControl; other types get only the command.
			if (!mimetype.contains("image")) {
				sendOpenFile(file);
			}
			app.setFile(file);
			if (mimetype.contains("video")
					|| mimetype.contains("audio")) {
				// Video player
				Intent remotePlayerIntent = new Intent(this,
						RemotePlayer.class);
				remotePlayerIntent.putExtra("needCloseSocket", true);
				startActivity(remotePlayerIntent);
			} else if (mimetype.contains("image")) {
				// Image player
				Intent imageControlIntent = new Intent(this, ImageControl.class);
				imageControlIntent.putExtra("needCloseSocket", true);
				startActivity(imageControlIntent);
			}
		} 
		else if (getIntent().getAction() != null&&getIntent().getAction().equals("com.belnenex.CONTROLPANE")) {
		    // if start by resancontrol activity ,we need return selected device ip and port to activity;
			Intent controlpanel = new Intent(this, RemoteMainActivity.class);
			DeviceEntry device = (DeviceEntry) deviceList.get(position);
			controlpanel.putExtra("deviceIp", device.deviceIp);
			controlpanel.putExtra("devicePort", device.devicePort);
			controlpanel.putExtra("deviceName", device.deviceName);
			controlpanel.putExtra("speakerPort", device.speakerPort);
			setResult(RESULT_OK, controlpanel);
		}else {
			// In the default case the chosen box's IP, ports and name are returned as the result
			// of a MainActivity intent.
			Intent intent = new Intent(this, MainActivity.class);
			DeviceEntry device = (DeviceEntry) deviceList.get(position);
			intent.putExtra("deviceIp", device.deviceIp);
			intent.putExtra("devicePort", device.devicePort);
			intent.putExtra("deviceName", device.deviceName);
			intent.putExtra("speakerPort", device.speakerPort);
			setResult(RESULT_OK, intent);

		}
		// Reached by every non-Wi-Fi tap, including a reconnect whose socket failed.
		finish();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the lists and posts message 0 so the shown list can be emptied while paused.
		hostAddresses.clear();
		devices.clear();
		handler.sendEmptyMessage(0);
		searching = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only the Wi-Fi check is repeated here; the list is not rescanned.
		if (!isWifiOn()) {
			showNetworkUnavailableDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The toast shows the connected SSID when a BSSID is known, and the status text otherwise.
		searching = true;
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null && info.getBSSID() != null) {
			Toast.makeText(
					this,
					getResources().getString(R.string.wificonnected)
							+ info.getSSID(), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.status),
					Toast.LENGTH_SHORT).show();
		}
	}
}
