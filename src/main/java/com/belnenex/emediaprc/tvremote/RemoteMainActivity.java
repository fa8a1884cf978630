/*
 * Runs the remote screen and the screen-mirror pipeline. Keys go through remoteController over the
 * app's TCP socket. When there is no socket, FindDeviceActivity is started, and its result opens
 * one. Each onResume sends the mode switch and restarts the mirror: a fresh UDP socket plus a
 * receive thread and a decode thread. These share stopped, udpSocket, bitmapDataQueue and
 * frameBitmap, and onPause stops them. RemoteHandler ties the threads to the UI: message 1 is sent
 * at creation, and message 2 is cleared on every stop.
 */
package com.belnenex.emediaprc.tvremote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.FindDeviceActivity;
import com.belnenex.emediaprc.R;
import com.belnenex.escreen.util.PacketSplitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The TV box remote: the key pad, home/menu/back, keyboard and apps, a sliding panel, and a
 * second page with the box's screen mirrored over UDP, which is also the touch pad.
 */
public class RemoteMainActivity extends Activity {
	static final int REQUEST_FINDDEVICE = 20;

	/**
	 * Static, so these counters outlive a single activity instance; takeSample reads them.
	 */
	static long firstFrameTime;
	static long lastFrameTime;
	static int frameCount;
	static int lastFrameSize;
	/** Frames per second since the first frame, sampled every second by message 1. */
	static float periodicSample;

	ContextApp app;
	RemoteController remoteController;
	final RemoteHandler handler = new RemoteHandler(this);
	/**
	 * Unbounded. It is cleared on every start, so a new stream never decodes data left from the
	 * old one.
	 */
	final BlockingQueue<ByteArrayOutputStream> bitmapDataQueue = new LinkedBlockingQueue<ByteArrayOutputStream>();
	volatile Bitmap frameBitmap;
	FrameAssembler packetReceiver;
	DatagramSocket udpSocket;
	/**
	 * Starts true, meaning there is no stream until startConnection clears it. It is volatile
	 * because it is read across threads.
	 */
	volatile boolean stopped = true;
	volatile long lastConnectTime;
	long lastFrameConnectTime;
	long lastHandledTime;
	/** The UDP connection still waiting for its first frame, so the loading views still show. */
	DatagramSocket pendingSocket;
	boolean exitOnBack;
	boolean modeSwitched;
	private Thread receiveThread;
	private Thread decodeThread;

	ViewFlipper viewFlipper;
	View keyPanel;
	ImageView screenView;
	View mirrorView;
	View loadingView;
	View loadingHint;
	ImageView modeIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_main);
		app = (ContextApp) getApplication();
		remoteController = new RemoteController(app);
		exitOnBack = getIntent().getBooleanExtra("exitOnBack", false);

		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		keyPanel = findViewById(R.id.key_panel);
		keyPanel.getViewTreeObserver().addOnPreDrawListener(new KeyLayoutListener(this));
		findViewById(R.id.home_button).setOnClickListener(new HomeKeyListener(this));
		findViewById(R.id.menu_button).setOnClickListener(new MenuKeyListener(this));
		findViewById(R.id.back_button).setOnClickListener(new BackKeyListener(this));
		findViewById(R.id.keyboard_button).setOnClickListener(new KeyboardClickListener(this));
		findViewById(R.id.apps_button).setOnClickListener(new AppsClickListener(this));
		findViewById(R.id.mirror_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				viewFlipper.showNext();
			}
		});

		screenView = (ImageView) findViewById(R.id.screen_view);
		mirrorView = findViewById(R.id.mirror_view);
		loadingView = findViewById(R.id.loading_view);
		loadingHint = findViewById(R.id.loading_hint);
		modeIcon = (ImageView) findViewById(R.id.mode_icon);
		Button modeButton = (Button) findViewById(R.id.mode_button);
		modeButton.setOnClickListener(new ModeToggleListener(this, modeButton));
		findViewById(R.id.scale_button).setOnClickListener(new ScaleToggleClickListener(this));
		findViewById(R.id.remote_button).setOnClickListener(new PortraitResetListener(this));
		findViewById(R.id.mirror_back_button).setOnClickListener(new BackClickListener(this));
		findViewById(R.id.mirror_keyboard_button).setOnClickListener(new OpenKeyboardClickListener(this));
		new TouchDispatcher(screenView, remoteController).setTouchListener(new ScaledTouchListener(this));
		remoteController.initScale(1.5f, 1.5f);

		// With no control connection yet, a box is picked first. The result arrives in
		// onActivityResult.
		if (app.getSocket() == null) {
			Intent intent = new Intent("com.belnenex.CONTROLPANE");
			intent.setClass(this, FindDeviceActivity.class);
			startActivityForResult(intent, REQUEST_FINDDEVICE);
		}
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FINDDEVICE && resultCode == RESULT_OK) {
			String ip = data.getStringExtra("deviceIp");
			// 2012 is used when the picker gives no port.
			int port = data.getIntExtra("devicePort", 2012);
			if (!TextUtils.isEmpty(ip)) {
				try {
					Socket socket = new Socket();
					// Connecting gives up after 3000 ms. On failure nothing is stored in app and
					// the error is only logged.
					socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
					app.setConnection(socket, ip, port);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == REQUEST_FINDDEVICE && resultCode == RESULT_CANCELED) {
			// Cancelling the pick closes the remote, since it has no box to control.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends 1 when modeSwitched is set, else 0, so the box follows the mode again after every
		// resume.
		remoteController.sendSwitch(modeSwitched ? 1 : 0);
		startConnection();
	}

	@Override
	protected void onPause() {
		stopConnection();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	void openActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	/**
	 * (Re)opens the mirror stream: a new UDP socket, with its receive and decode threads.
	 */
	void startConnection() {
		// Stopping first means at most one UDP socket and one pair of threads exist at a time.
		stopConnection();
		frameBitmap = null;
		bitmapDataQueue.clear();
		packetReceiver = new FrameAssembler();
		packetReceiver.setListener(new FrameCallback(this));
		try {
			udpSocket = new DatagramSocket();
			// receive returns every 100 ms, so the connect packet is resent until the box answers
			udpSocket.setSoTimeout(100);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The new socket is marked as waiting, so handlePending will swap the loading views for
		// the mirror once a frame decodes.
		pendingSocket = udpSocket;
		lastConnectTime = 0;
		stopped = false;
		receiveThread = new Thread(new UdpReceiveRunnable(this), "TvMirrorReceive");
		decodeThread = new Thread(new FrameDecodeRunnable(this), "TvMirrorDecode");
		receiveThread.start();
		decodeThread.start();
	}

	private void stopConnection() {
		// The flag is set before the socket closes. Closing also makes a blocked receive on it
		// throw, so the receive thread can leave.
		stopped = true;
		if (udpSocket != null) {
			udpSocket.close();
		}
		try {
			if (receiveThread != null) {
				// Each join waits at most one second, which bounds how long onPause can take.
				receiveThread.join(1000);
			}
			if (decodeThread != null) {
				// The decode thread does not use the socket, so it is interrupted rather than
				// relying on the close.
				decodeThread.interrupt();
				decodeThread.join(1000);
			}
		} catch (InterruptedException e) {
		}
		// Drops any pending message 2 so nothing queued for the old stream runs after the stop.
		handler.removeMessages(2);
	}

	/**
	 * Asks the box to stream its screen: sends the box's UDP port 48689 one 44-byte header in
	 * PacketSplitter's format with route 2 and every other field 0, and no payload; the box answers
	 * by sending JPEG frames as route-1 packets to this packet's source address and port.
	 */
	void sendConnectPacket(DatagramSocket socket) {
		String ip = app.getServerIp();
		if (ip == null) {
			return;
		}
		byte[] data = new byte[44];
		PacketSplitter.writeInt(data, 0, 2);
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), 48689));
		} catch (IOException e) {
		}
	}

	/**
	 * Once the waiting connection has a decoded frame, shows the mirror in place of the loading
	 * views.
	 */
	void handlePending(DatagramSocket socket) {
		// The socket check ignores calls for a stream that a restart has already replaced.
		// frameBitmap must also be set, so the loading views stay until a frame exists.
		if (socket == udpSocket && frameBitmap != null) {
			loadingView.setVisibility(View.GONE);
			loadingHint.setVisibility(View.GONE);
			mirrorView.setVisibility(View.VISIBLE);
			pendingSocket = null;
		}
	}

	static float takeSample() {
		// Needs at least two frames and a positive time span. For example, 31 frames from 0 to
		// 1000 ms gives 30 * 1000 / 1000 = 30 fps.
		if (frameCount < 2 || lastFrameTime <= firstFrameTime) {
			return 0;
		}
		return (frameCount - 1) * 1000f / (lastFrameTime - firstFrameTime);
	}
}
