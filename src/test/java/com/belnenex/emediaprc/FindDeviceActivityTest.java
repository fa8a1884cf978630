package com.belnenex.emediaprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
	/** Fake boxes: each discovery probe on 127.0.0.1:48689 is answered from A (127.0.0.1) and B (127.0.0.2). */
	DatagramSocket boxA, boxB;
	volatile String[] repliesA = {}, repliesB = {};
	FindDeviceActivity activity;

	@Before
	public void setUp() throws Exception {
		System.setProperty("emediaprc.discovery.address", "127.0.0.1");
		boxA = new DatagramSocket(48689, InetAddress.getByName("127.0.0.1"));
		boxB = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(new byte[100], 100);
					boxA.receive(p);
					if (!new String(p.getData(), 20, 13).equals("FindECloudBox")) continue;
					for (String r : repliesA) boxA.send(new DatagramPacket(r.getBytes(), r.length(), p.getSocketAddress()));
					for (String r : repliesB) boxB.send(new DatagramPacket(r.getBytes(), r.length(), p.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@After
	public void tearDown() {
		if (activity != null) activity.finish();
		boxA.close();
		boxB.close();
	}

	private void idleUntilFinishing() throws Exception {
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(activity.isFinishing());
	}

	private static String readCommands(InputStream in, int count) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		while (buf.toString().split("\r\n\r\n", -1).length <= count) buf.write(in.read());
		return buf.toString();
	}

	@Test
	public void singleBoxIsPickedAndHandedBack() throws Exception {
		repliesA = new String[] { "ECloudBox516:Living:7000:7001:x:sn=42" };
		activity = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
		idleUntilFinishing();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("127.0.0.1", result.getStringExtra("deviceIp"));
		assertEquals("Living", result.getStringExtra("deviceName"));
		assertEquals(7000, result.getIntExtra("devicePort", 0));
		assertEquals(7001, result.getIntExtra("speakerPort", 0));
	}

	@Test
	public void openWithSendsAuthAndOpenfileThenStartsPlayer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ServerSocket tcpBox = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		repliesA = new String[] { "ECloudBox516:Living:" + tcpBox.getLocalPort() + ":7001:x:sn=42" };
		WebServer web = Robolectric.buildService(WebServer.class).create().get();
		shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WebServer.class), web.onBind(null));
		File movie = new File(Environment.getExternalStorageDirectory(), "Movies/my clip.mp4");
		movie.getParentFile().mkdirs();
		new FileOutputStream(movie).close();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(movie), "video/mp4");
		activity = Robolectric.buildActivity(FindDeviceActivity.class, view).setup().get();
		idleUntilFinishing();

		Socket box = tcpBox.accept();
		box.setSoTimeout(5000);
		String[] cmds = readCommands(box.getInputStream(), 2).split("\r\n\r\n");
		assertTrue(cmds[0], cmds[0].startsWith("auth\r\n") && cmds[0].endsWith(" " + web.server.getPort() + " onelong"));
		assertEquals("Openfile\r\nOpen " + UrlCodec.encodePath(movie.getAbsolutePath()) + " video/mp4", cmds[1]);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(RemotePlayer.class.getName(), player.getComponent().getClassName());
		List<String> services = new ArrayList<>();
		for (Intent s; (s = shadowOf((android.app.Application) app).getNextStartedService()) != null;) {
			services.add(s.getComponent().getClassName() + " " + s.getAction() + " " + s.getStringExtra("dir"));
		}
		assertTrue(services.toString(), services.contains(CacheServer.class.getName()
				+ " om.belnenex.emedia.intent.CACHE_480X320 " + movie.getParent()));
		web.onDestroy();
		box.close();
		tcpBox.close();
	}

	private static ScanResult ap(String ssid, String bssid, String caps) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.capabilities = caps;
		return r;
	}

	private DeviceEntry find(List list, String name) {
		for (Object o : list) {
			DeviceEntry e = (DeviceEntry) o;
			if (name.equals(e.fromScan ? e.scanResult.SSID : e.deviceName)) return e;
		}
		return null;
	}

	@Test
	public void scanParsesRepliesListsMatchingAccessPointsAndPrunesSilentBoxes() throws Exception {
		activity = Robolectric.buildActivity(FindDeviceActivity.class).create().get();
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(ap("EMedia-01", "02:00:00:00:00:01", "[ESS]"),
				ap("HomeNet", "02:00:00:00:00:02", "[ESS]"), ap("EMedia-02", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]")));
		repliesA = new String[] { "Hello:Other:1:2", "ECloudBox516:Living:7000:7001", "ECloudBox516:Dup:1:2:x:sn=9" };
		repliesB = new String[] { "ECloudBox516:Bed:7100:7101:x:sn=77" };
		activity.scanDevices();
		assertEquals(4, activity.devices.size());
		DeviceEntry living = find(activity.devices, "Living");
		assertEquals("127.0.0.1", living.deviceIp);
		assertEquals("sn=0x0000", living.extraInfo);
		assertEquals("127.0.0.2", find(activity.devices, "Bed").deviceIp);
		assertEquals("sn=77", find(activity.devices, "Bed").extraInfo);
		assertNotNull(find(activity.devices, "EMedia-01"));
		assertNull(find(activity.devices, "HomeNet"));

		// Bed falls silent: it stays for three more passes and drops out on the fourth.
		repliesB = new String[] {};
		for (int pass = 2; pass <= 5; pass++) {
			activity.scanDevices();
			assertEquals("pass " + pass, pass < 5, find(activity.devices, "Bed") != null);
		}
		assertEquals(3, activity.devices.size());

		// Picking the open access point joins it; the WPA one is not joined.
		shadowOf(Looper.getMainLooper()).idle();
		activity.onListItemClick(null, null, activity.deviceList.indexOf(find(activity.deviceList, "EMedia-02")), 0);
		activity.onListItemClick(null, null, activity.deviceList.indexOf(find(activity.deviceList, "EMedia-01")), 0);
		List<String> joined = new ArrayList<>();
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) joined.add(c.SSID);
		assertEquals(Arrays.asList("\"EMedia-01\""), joined);
	}
}
