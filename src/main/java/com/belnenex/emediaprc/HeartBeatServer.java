/*
 * Keeps the application's shared control socket in use while started. Each onStart sets stopped to
 * false, starts a HeartBeatTask thread and schedules handler message 0 after three seconds;
 * onDestroy sets stopped to true. sendHeartBeat writes a heartbeat command and resets
 * failedReconnects. fetchFeatures asks the box for its features and stores the reply as the box
 * device id.
 */
package com.belnenex.emediaprc;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.net.Socket;

public class HeartBeatServer extends Service {
	boolean stopped = true;
	int failedReconnects = 0;
	ContextApp appContext;
	
	private Handler handler = new HeartBeatHandler(this);

	/**
	 * Makes up to three attempts, each with an 800 ms read timeout; a reply starting with
	 * "server_features:" is stored without that prefix and stops the attempts.
	 */
	final void fetchFeatures() {
		if (appContext.getSocket() != null) {
			for (int i = 0; i < 3; i++) {
				try {
					appContext.getSocket().setSoTimeout(800);
					String features = "getFeatures\r\n"
							+ (Build.MODEL!=null?Build.MODEL:"BelneNexClient") + "\r\n\r\n";
					appContext.getSocket().getOutputStream()
							.write(features.getBytes());
					appContext.getSocket().getOutputStream().flush();

					byte[] buffer = new byte[1024];
					int length = appContext.getSocket().getInputStream().read(buffer);
					// A read that returns -1 makes this constructor throw, which counts as a
					// failed attempt.
					String message = new String(buffer, 0, length);
					if (message != null
							&& message.startsWith("server_features:")) {
						message = message.replace("server_features:", "");
						appContext.setBoxDeviceId(message);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Authentication
	final void sendAuth(int port, String playMode) {
		Socket sk = appContext.getSocket();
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

	final void sendHeartBeat(Socket socket) throws IOException {

		String heartBeat = "HeartBeat\r\n" + "live\r\n\r\n";
		socket.getOutputStream().write(heartBeat.getBytes());
		socket.getOutputStream().flush();
		// The counter returns to zero only after a write that did not throw.
		failedReconnects = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service offers no binding and is used only through start calls.
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		appContext = (ContextApp) getApplication();
		stopped = false;
		new Thread(new HeartBeatTask(this)).start();
		// The first handler message fires 3 seconds after start; a pending one from an earlier
		// start is dropped, so only one heartbeat loop runs.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 3000);
	}
}
