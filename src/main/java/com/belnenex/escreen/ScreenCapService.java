/*
 * A background service that captures the screen and streams it over UDP. startCapture sets up the
 * pen overlay, notifications, the network-state receiver, a fresh control connection, the UDP
 * socket and server address, and then starts a ScreenCapThread. packetSplitter hands its packets
 * to FrameSender, which writes them to the static socket. Commands enter commandQueue through
 * onCommand. onClose and onDestroy stop the thread and socket, send a finish message through the
 * connection, and post EVENT_STOP_CAPTURE to ServiceHandler. Several fields are static and
 * therefore shared across classes and service instances.
 */
package com.belnenex.escreen;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.zalletia.escreen.ScreenCap;
import com.belnenex.emediaprc.ContextApp;
import com.belnenex.escreen.util.Closeable;
import com.belnenex.escreen.util.CommandListener;
import com.belnenex.escreen.util.NetworkStateReceiver;
import com.belnenex.escreen.util.PacketSplitter;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ScreenCapService extends Service implements CommandListener, Closeable{
	/**
	 * Starts true. startCapture builds the socket and thread only while this is set, and then
	 * clears it.
	 */
	volatile boolean	stopped	= true;
	int quality = 75;
	int rotation;
	long timestamp;
	static com.belnenex.escreen.socket.SocketConnection sender;
	BlockingQueue commandQueue;
	InetAddress address;
	Handler handler = new ServiceHandler(this);
	static DatagramSocket socket;
	public static int baseRotate = 0;
	PacketSplitter packetSplitter = new PacketSplitter();
	NetworkStateReceiver networkReceiver;
	private StopReceiver stopReceiver = new StopReceiver(this);
	private static ScreenCapThread sendThread;
	/**
	 * 1450 bytes, the same datagram length that FrameSender sends.
	 */
	byte[] packetBuffer = new byte[1450];
	private ContextApp app;
	PenToolWindow penWindow;
	final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	@Override
	public void onCommand(int command) {
		// offer never waits; once 10 commands are pending, new ones are dropped.
		commandQueue.offer(command);
	}

	void updateRotation() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display orientation 0 to 3 becomes 0 to 270 degrees added to baseRotate, e.g. 90 + 2*90
		// = 270. The sum is not wrapped, so it can reach 540.
		rotation = baseRotate + display.getOrientation() * 90;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (ContextApp) getApplication();
		// Clears notifications an earlier instance may have left.
		handler.sendEmptyMessage(EVENT_REMOVE_NOTIFICATION);
		stopped = true;
		SharedPreferences p = getSharedPreferences("settings", MODE_PRIVATE);
		baseRotate = p.getInt("base_rotate", 0);
		ScreenCap.initCapture();
		commandQueue = new ArrayBlockingQueue(10);
		networkReceiver = new NetworkStateReceiver(this);
		// This is the action the ongoing notification broadcasts, so tapping the notification
		// reaches stopReceiver.
		registerReceiver(stopReceiver, new IntentFilter("com.belnenex.emediaprc.STOP_SCREENCAPSERVICE"));
		packetSplitter.setSink(new FrameSender(this));
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			File f = new File(storageRoot + "/belnenex_image");
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		// Starts capture at once when a server is already known. Otherwise a saved address is
		// connected first. With neither, capture waits for startCapture through the binder.
		if (null != app.getServerIp()) {
			startCapture();
		} else if (!TextUtils.isEmpty(app.loadServerIp())) {
			app.connectToServer();
			startCapture();
		}

	}

	final void sendFinish() {
		if (ScreenCapService.sender != null) {
			ScreenCapService.sender.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
		}
	}


	final void startCapture() {
		ScreenCap.initCapture();
		penWindow = new PenToolWindow(this);
		handler.sendEmptyMessage(EVENT_SHOW_NOTIFICATION);
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(networkReceiver, filter);
		if (ScreenCap.isLargeScreen()) {
			ScreenCapService.captureFlags = 520516;
		}
		// Queues command 0 before the thread starts.
		onCommand(0);
		if (ScreenCapService.sender != null) {
			ScreenCapService.sender.stop();
		}
		// Each call replaces the control connection, stopping the old one first.
		ScreenCapService.sender = new com.belnenex.escreen.socket.SocketConnection(this, app);
		// The socket, address and thread are rebuilt only when stopped, so a second start keeps
		// the current stream. If socket creation fails, socket stays null.
		if (stopped) {
			if (socket != null) {
				socket.disconnect();
				socket.close();
				socket = null;
			}
			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
			}
			try {
				address = InetAddress.getByName(app.getServerIp());
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			stopped = false;
			// Any earlier thread is stopped and interrupted before its replacement starts.
			if (sendThread != null) {
				sendThread.requestStop();
				sendThread.interrupt();
				sendThread = null;
			}
			sendThread = new ScreenCapThread(this);
			sendThread.start();
		}

	}
	final static int EVENT_STOP_CAPTURE = 0;
	final static int EVENT_SHOW_NOTIFICATION = 3;
	final static int EVENT_REMOVE_NOTIFICATION = 4;
	final static int EVENT_SEND_FINISH = 5;
	final static int EVENT_CHECK_COMMAND = 6;
	final static int EVENT_SCREENSHOT = 10;
	private ScreenCapControllerStub binder = new LocalControllerBinder(this);

	public static int captureFlags;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// not used.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		if (sendThread != null) {
			sendThread.requestStop();
			sendThread.interrupt();
			sendThread = null;
		}
		if (socket != null) {
			socket.disconnect();
			socket.close();
			socket = null;
		}
		try {
			// networkReceiver is registered only by startCapture, so this can throw; the exception
			// is ignored.
			unregisterReceiver(networkReceiver);
		}catch (Exception e){

		}
		unregisterReceiver(stopReceiver);
		sendFinish();
		// Blocks for 100 ms between sending finish and posting the stop event.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (handler != null) {
			handler.sendEmptyMessage(EVENT_STOP_CAPTURE);
		}
		super.onDestroy();
	}


	@Override
	public void onClose() {
		stopped = true;
		if (sendThread != null) {
			sendThread.requestStop();
			sendThread.interrupt();
			sendThread = null;
		}
		try {
			socket.disconnect();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Finish is sent three times, at 100, 500 and 1000 ms. The stop event is posted after the
		// last one for the same delay, so it runs after the final finish.
		handler.sendEmptyMessageDelayed(EVENT_SEND_FINISH, 100);
		handler.sendEmptyMessageDelayed(EVENT_SEND_FINISH, 500);
		handler.sendEmptyMessageDelayed(EVENT_SEND_FINISH, 1000);
		handler.sendEmptyMessageDelayed(EVENT_STOP_CAPTURE, 1000);
	}
}
