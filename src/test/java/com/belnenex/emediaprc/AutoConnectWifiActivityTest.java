/*
 * Exercises AutoConnectWifiActivity with a phone already linked to a fake box over loopback TCP,
 * whose socket box reads what the app sends. setUp fixes the joined network and five scan results
 * before launch. tap, join and joinCafe stand in for the user and for Android's Wi-Fi reports,
 * boxReceived reads one message, and waitForFinish pumps the main looper while sending the box's
 * UDP discovery reply. Tests share one activity field, which the password test replaces with a
 * second launch.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectWifiActivityTest {
	ContextApp app;
	Socket box;
	WifiManager wifi;
	AutoConnectWifiActivity activity;

	@Before
	public void setUp() throws Exception {
		System.setProperty("emediaprc.discovery.address", "127.0.0.1");
		app = (ContextApp) RuntimeEnvironment.getApplication();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// connectDevice opens its socket first; accept then takes it from the backlog of 1,
			// and the accepted socket outlives the closed server.
			app.connectDevice(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", "EMedia-Box", 7766);
			box = server.accept();
		}
		// A 5 s read timeout makes boxReceived fail rather than wait forever when nothing arrives.
		box.setSoTimeout(5000);
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		join("Joined", "b1");
		// The list asserted later is [Home, Old, Cafe]: the box's own EMedia-Box and the joined
		// Joined are absent, and the rest run strongest first, -50, -60, -70.
		shadowOf(wifi).setScanResults(Arrays.asList(ap("EMedia-Box", "b9", "[ESS]", -30), ap("Joined", "b1", "[WPA2-PSK]", -40),
				ap("Cafe", "b2", "[ESS]", -70), ap("Home", "b3", "[WPA2-PSK][ESS]", -50), ap("Old", "b4", "[WEP]", -60)));
		activity = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
	}

	static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
		return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2412);
	}

	void join(String ssid, String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Taps row i of the list; with a password, types it into the prompt and confirms. */
	void tap(int i, String password) {
		ListView list = (ListView) activity.findViewById(R.id.accesspointslist);
		// getView with no recycled view builds a new row; clicking it runs that row's click
		// handler.
		list.getAdapter().getView(i, null, list).performClick();
		if (password != null) {
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(prompt).getView()).setText(password);
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Runs whatever the tap posted to the main thread before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String boxReceived() throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Reads one byte at a time until the blank line that ends a message; each read is bounded
		// by the 5 s timeout.
		while (!got.toString().endsWith("\r\n\r\n"))
			got.write(box.getInputStream().read());
		return got.toString();
	}

	/** Waits for the activity to finish, meanwhile sending the box's discovery reply if given. */
	void waitForFinish(byte[] reply) throws Exception {
		try (DatagramSocket otherBox = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// At most 100 rounds of 100 ms, about 10 s; the reply is resent every round to port
			// 48689 on loopback.
			for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
				if (reply != null)
					otherBox.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.1"), 48689));
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** Taps the open network Cafe; the phone joins it and reports the connection. */
	void joinCafe() {
		tap(2, null);
		join("Cafe", "b2");
		// The network id is the one the activity added, so the connection reads as that network.
		shadowOf(wifi.getConnectionInfo()).setNetworkId(activity.networkId);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so mTypeName is set directly to WIFI.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void joinsAnOpenNetworkAndReturnsTheBoxFoundOnIt() throws Exception {
		assertEquals("[Home, Old, Cafe]", activity.accessPoints.stream().map(ap -> ap.get("Name")).collect(Collectors.toList()).toString());

		joinCafe();
		// For the open network the password field carries open-network and the last two fields are
		// 1 and 0; the WEP network below sends 0 and 1.
		assertEquals("ControlWifi\r\nb2\r\nopen-network\r\nCafe\r\n1\r\n0\r\n\r\n", boxReceived());
		// The reply's name and ports become the result's deviceName, devicePort 7766 and
		// speakerPort 7767; deviceIp is the loopback sender.
		waitForFinish("ECloudBox516:EMedia-Box:7766:7767:1:sn=42".getBytes());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("127.0.0.1", result.getStringExtra("deviceIp"));
		assertEquals(7766, result.getIntExtra("devicePort", 0));
		assertEquals(7767, result.getIntExtra("speakerPort", 0));
		assertEquals("EMedia-Box", result.getStringExtra("deviceName"));
		// The choice is remembered under the BSSID, b2.
		assertEquals("open-network", activity.getPreference("b2"));
	}

	@Test
	public void joiningForgetsTheOtherSavedConfigsOfThatNetwork() throws Exception {
		// Two saved copies of Cafe: the tap drops one, the join the other.
		WifiConfiguration old = new WifiConfiguration();
		old.SSID = "\"Cafe\"";
		wifi.addNetwork(old);
		wifi.addNetwork(old);
		joinCafe();
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals(activity.networkId, wifi.getConfiguredNetworks().get(0).networkId);
		activity.onDestroy();
	}

	@Test
	public void leavingDuringTheBoxSearchFreesItsPort() throws Exception {
		joinCafe();
		Thread.sleep(500);
		// While the search runs, port 48689 is held and a second bind fails; after onDestroy and a
		// second's wait it binds again.
		assertThrows(BindException.class, () -> new DatagramSocket(48689));
		activity.onDestroy();
		Thread.sleep(1000);
		new DatagramSocket(48689).close();
	}

	@Test
	public void passwordAndWepKeyRulesAndSupplicantError() throws Exception {
		// Row 0 is Home, a WPA2 network: the five-letter password is refused with a toast, adding
		// no configuration and sending nothing to the box.
		tap(0, "short");
		assertEquals(activity.getString(R.string.wifidisconnected3), ShadowToast.getTextOfLatestToast());
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		assertEquals(0, box.getInputStream().available());

		tap(1, "0123456789");
		assertEquals("ControlWifi\r\nb4\r\n0123456789\r\nOld\r\n0\r\n1\r\n\r\n", boxReceived());
		// A ten-digit WEP key is stored unquoted, while the ten-letter key later in this test is
		// stored in quotes.
		assertEquals("0123456789", shadowOf(wifi).getWifiConfiguration(activity.networkId).wepKeys[0]);
		// The phone's supplicant refuses the key: the network is forgotten and no box is searched.
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		waitForFinish(null);
		// An authentication error ends the activity with RESULT_FIRST_USER rather than RESULT_OK.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		assertEquals(activity.getString(R.string.wifidisconnected2), ShadowToast.getTextOfLatestToast());

		// A remembered password is offered through the "already configured" dialog.
		activity = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
		activity.savePreference("b4", "abcdefghij");
		tap(1, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ControlWifi\r\nb4\r\nabcdefghij\r\nOld\r\n0\r\n1\r\n\r\n", boxReceived());
		assertEquals("\"abcdefghij\"", shadowOf(wifi).getWifiConfiguration(activity.networkId).wepKeys[0]);
		// Set directly so that waitForFinish can end with no discovery reply.
		activity.stopRequested = true;
		waitForFinish(null);
	}
}
