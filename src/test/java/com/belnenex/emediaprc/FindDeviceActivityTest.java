package com.belnenex.emediaprc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.*;
import android.os.Environment;
import android.os.Looper;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
	/** Fake boxes: each probe on 127.0.0.1:48689 is answered from A (127.0.0.1) and B (127.0.0.2). */
	DatagramSocket boxA, boxB;
	/**
	 * volatile because the answering thread reads the arrays while tests replace them.
	 */
	volatile String[] repliesA = {}, repliesB = {};
	FindDeviceActivity activity;

	@Before
	public void setUp() throws Exception {
		System.setProperty("emediaprc.discovery.address", "127.0.0.1");
		// Up to 52 tries 100 ms apart, about 5 s, before the bind error is thrown.
		for (int i = 0; boxA == null; i++) { // the port may still be held by another test's search for a moment
			try {
				boxA = new DatagramSocket(48689, InetAddress.getByName("127.0.0.1"));
			} catch (BindException busy) {
				if (i > 50) throw busy;
				Thread.sleep(100);
			}
		}
		boxB = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
		new Thread(() -> {
			try {
				// Runs until closing the sockets in tearDown makes receive throw, which ends the
				// thread.
				while (true) {
					DatagramPacket p = new DatagramPacket(new byte[100], 100);
					boxA.receive(p);
					// Only packets carrying FindECloudBox in bytes 20 to 32 are answered.
					if (!new String(p.getData(), 20, 13).equals("FindECloudBox")) continue;
					for (String r : repliesA) boxA.send(new DatagramPacket(r.getBytes(), r.length(), p.getSocketAddress()));
					for (String r : repliesB) boxB.send(new DatagramPacket(r.getBytes(), r.length(), p.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		}).start();
	}

	@After
	public void tearDown() {
		activity.finish();
		boxA.close();
		boxB.close();
	}

	private void idleUntilFinishing() throws Exception {
		// Up to 200 rounds of 50 ms, about 10 s.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void singleBoxIsPickedAndHandedBack() throws Exception {
		repliesA = new String[] { "ECloudBox516:Living:7000:7001:x:sn=42" };
		activity = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
		idleUntilFinishing();
		Intent r = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(MainActivity.class.getName(), r.getComponent().getClassName());
		// Name and both ports come from the reply Living:7000:7001; the address is box A's.
		assertEquals("Living 127.0.0.1:7000 7001", r.getStringExtra("deviceName") + " " + r.getStringExtra("deviceIp")
				+ ":" + r.getIntExtra("devicePort", 0) + " " + r.getIntExtra("speakerPort", 0));
	}

	@Test
	public void openWithSendsAuthAndOpenfileThenStartsPlayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServerSocket tcpBox = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		repliesA = new String[] { "ECloudBox516:Living:" + tcpBox.getLocalPort() + ":7001:x:sn=42" };
		ServerSocket port8000 = new ServerSocket(); // held, so the web server's port is not the fallback 8000
		// If 8000 is already taken by something else the test goes on, as the port is busy either
		// way.
		try { port8000.bind(new InetSocketAddress(8000)); } catch (BindException taken) {}
		WebServer web = Robolectric.buildService(WebServer.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class), web.onBind(null));
		File movie = new File(Environment.getExternalStorageDirectory(), "Movies/my clip.mp4");
		movie.getParentFile().mkdirs();
		movie.createNewFile();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(movie), "video/mp4");
		activity = Robolectric.buildActivity(FindDeviceActivity.class, view).setup().get();
		idleUntilFinishing();

		Socket box = tcpBox.accept();
		box.setSoTimeout(5000);
		// Reads until two messages are complete: text ending in two blank-line terminators splits
		// into three parts, the last one empty.
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		while (got.toString().split("\r\n\r\n", -1).length < 3) got.write(box.getInputStream().read());
		// auth carries the storage root, the web server's port and onelong; Openfile names the
		// file through UrlCodec.encodePath, whose name holds a space.
		assertEquals("auth\r\n" + Environment.getExternalStorageDirectory() + " " + web.server.getPort()
				+ " onelong\r\n\r\nOpenfile\r\nOpen " + UrlCodec.encodePath(movie.getPath()) + " video/mp4\r\n\r\n", got.toString());
		assertEquals(RemotePlayer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Skips other started services until the CacheServer start, which names the movie's
		// folder.
		Intent s;
		while (!(s = shadowOf(app).getNextStartedService()).getComponent().getClassName().endsWith("CacheServer"));
		assertEquals(movie.getParent(), s.getStringExtra("dir"));
		web.onDestroy();
		tcpBox.close();
		port8000.close();
	}

	private static ScanResult ap(String ssid, String caps) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		// The BSSID ends in the SSID's length, 8, 7 and 9 here, so the three differ.
		r.BSSID = "02:00:00:00:00:0" + ssid.length();
		r.capabilities = caps;
		return r;
	}

	/** "name@ip:port#sn" per box, the SSID per access point, sorted. */
	private String seen() {
		TreeSet<String> out = new TreeSet<>();
		for (Object o : activity.devices) {
			DeviceEntry e = (DeviceEntry) o;
			out.add(e.fromScan ? e.scanResult.SSID : e.deviceName + "@" + e.deviceIp + ":" + e.devicePort + "#" + e.extraInfo);
		}
		return out.toString();
	}

	@Test
	public void scanParsesRepliesListsMatchingAccessPointsAndPrunesSilentBoxes() throws Exception {
		activity = Robolectric.buildActivity(FindDeviceActivity.class).create().get(); // not resumed: no scan thread pass
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(ap("EMedia-1", "[ESS]"), ap("HomeNet", "[ESS]"),
				ap("EMedia-22", "[WPA2-PSK-CCMP][ESS]")));
		// Hello carries another tag, Living has no extra field and is listed with sn=0x0000, and
		// Dup, a second reply from the same address, does not appear.
		repliesA = new String[] { "Hello:Other:1:2", "ECloudBox516:Living:7000:7001", "ECloudBox516:Dup:1:2:x:sn=9" };
		repliesB = new String[] { "ECloudBox516:Bed:7100:7101:x:sn=77" };
		activity.scanDevices();
		String rest = "EMedia-1, EMedia-22, Living@127.0.0.1:7000#sn=0x0000]";
		// HomeNet is not listed; both EMedia access points are, open or not.
		assertEquals("[Bed@127.0.0.2:7100#sn=77, " + rest, seen());

		// Bed falls silent: it stays for three more passes and drops out on the fourth.
		repliesB = new String[] {};
		// Passes 2 to 4 still list Bed; pass 5, its fourth silent one, drops it.
		for (int pass = 2; pass <= 5; pass++) {
			activity.scanDevices();
			assertEquals("pass " + pass, pass < 5, seen().contains("Bed"));
		}
		assertEquals("[" + rest, seen());

		// The list is [Living, EMedia-1, EMedia-22]: the open access point is joined, the WPA one not.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 2 is the WPA EMedia-22 and adds no configuration; position 1 is the open
		// EMedia-1, saved with its SSID in quotes.
		activity.onListItemClick(null, null, 2, 0);
		activity.onListItemClick(null, null, 1, 0);
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals("\"EMedia-1\"", wifi.getConfiguredNetworks().get(0).SSID);
	}
}
