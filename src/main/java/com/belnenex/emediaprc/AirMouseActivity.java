/*
 * Turns the phone into a pointer for a remote device. Gyroscope or accelerometer readings become
 * cursor positions or smoothed tilt values, which RemoteController sends. Touches on the pad and
 * buttons add clicks, drags, Back, Home and a keyboard screen. When the activity starts as
 * ACTION_MAIN it first opens FindDeviceActivity, and onActivityResult replaces the shared socket
 * in ContextApp with one to the chosen device. The static sensitivity is loaded from preferences
 * and changed by the seek bar; it is both the cursor divisor and the minimum gap between sends.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.emediaprc.tvremote.KeyboardActivity;
import com.belnenex.emediaprc.tvremote.RemoteController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class AirMouseActivity extends Activity implements SensorEventListener,
		View.OnTouchListener {
	/**
	 * Request code that onActivityResult matches to the device picker's result.
	 */
	final static int REQUEST_FINDDEVICE = 20;
	/**
	 * Shared by every instance and overwritten in onCreate from preferences. In gyro mode it
	 * divides motion and sets the send interval; in accelerometer mode it is the change threshold.
	 */
	static float sensitivity = (float) 0.120;

	// UI
	private SensorManager sensorManager;
	private ImageView touchPad;
	private ImageButton calibrateButton;
	private ImageButton backButton;
	private ImageButton homeButton;
	private ImageButton keyboardButton;
	TextView tipText;
	private SeekBar factorSeekBar;
	// misc
	private Sensor gyroSensor;
	private Sensor accelSensor;

	/**
	 * -1 means there is no accelerometer baseline yet, so the first event only stores the baseline
	 * and returns.
	 */
	private float prevAccelX = -1;
	private float prevAccelY = -1;
	private float prevAccelZ = -1;

	/**
	 * Ring of the last ten accelerometer samples. sampleIndex is advanced before each write, so it
	 * wraps from 9 back to 0.
	 */
	private int sampleIndex = 0;
	private float[] sampleX = new float[10];
	private float[] sampleY = new float[10];
	private float[] sampleZ = new float[10];

	/**
	 * Set by the first gyroscope event. From then on accelerometer events are ignored and touches
	 * take the gyroscope path.
	 */
	boolean gyroActive = false;
	/**
	 * Button state sent with each gyroscope update: -1 for none, 2 while dragging. Touch events
	 * write it and sensor callbacks read it.
	 */
	private volatile  int buttonState = -1;
	private long lastSendTime = -1;

	RemoteController remoteClient = null;
	ContextApp app;

	@Override
	public void finish() {
		// Disables the remote mouse, then sends the same message again after 100 ms.
		remoteClient.sendMouseEnable(0);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		remoteClient.sendMouseEnable(0);
		// Only a launcher start drops the connection and file from ContextApp, and only after a
		// further 500 ms wait.
		if (getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			app.setConnection(null, null, 0);
			app.setFile(null);
		}
		super.finish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FINDDEVICE && resultCode == RESULT_OK) {
			// Falls back to port 2012 when the picker gives none.
			int port = data.getIntExtra("devicePort", 2012);
			String ip = data.getStringExtra("deviceIp");
			// Each stream and the socket are closed in their own try, so one failure does not stop
			// the rest.
			Socket socket = app.getSocket();
			if (socket != null) {
				try {
					socket.getOutputStream().close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					socket.getInputStream().close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					socket.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(ip)) {
				try {
					// The connect waits up to 3 s, and reads then time out after 6.5 s. On any
					// failure the old remoteClient stays in place.
					socket = new Socket();
					socket.connect(
							new InetSocketAddress(InetAddress.getByName(ip),
									port), 3000);
					socket.setSoTimeout(6500);
					app.setConnection(socket, ip, port);
					// A new controller is built because the connection in ContextApp has just been
					// replaced.
					remoteClient = new RemoteController(app);
					remoteClient.sendSwitch(0);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == REQUEST_FINDDEVICE && resultCode == RESULT_CANCELED) {
			// Backing out of the picker ends this screen too.
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.mouse);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app = (ContextApp) this.getApplication();
		// Built before the picker returns; onActivityResult replaces it after a new connection.
		remoteClient = new RemoteController(app);
		if (getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			Intent intent = new Intent("com.belnenex.CONTROLPANE");
			intent.setClass(this, FindDeviceActivity.class);
			startActivityForResult(intent, REQUEST_FINDDEVICE);
		}
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		initSensors();
		touchPad = (ImageView) findViewById(R.id.full_touchPad_mouse);
		touchPad.setOnTouchListener(this);
		calibrateButton = (ImageButton) findViewById(R.id.calibrate);
		calibrateButton.setOnTouchListener(this);
		homeButton = (ImageButton) findViewById(R.id.home);
		homeButton.setOnTouchListener(this);
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnTouchListener(this);
		keyboardButton = (ImageButton) findViewById(R.id.keyboard);
		keyboardButton.setOnTouchListener(this);

		tipText = (TextView) findViewById(R.id.tiptext);
		// The tip shows twice the stored value, so the default 0.06 reads as 0.12.
		sensitivity = getSavedFactor();
		tipText.setText(String.format("%s%.2f",
				getString(R.string.tip_airmouse_factor_msg_fromat),
				sensitivity * 2));

		factorSeekBar = (SeekBar) findViewById(R.id.seekfactor);
		// Progress is the factor in hundredths, so 0.06 puts the bar at 6.
		factorSeekBar.setProgress((int) (sensitivity * 100));
		factorSeekBar.setOnSeekBarChangeListener(new SensitivityListener(this));

		new DeviceInfoThread(this).start();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		// Stops sensor callbacks while hidden and tells the device to disable the mouse.
		sensorManager.unregisterListener(this);
		remoteClient.sendMouseEnable(0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Either sensor may be missing, so each is registered only if present, at the fastest
		// rate.
		if (accelSensor != null)
			sensorManager.registerListener(this, accelSensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		if (gyroSensor != null)
			sensorManager.registerListener(this, gyroSensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		remoteClient.sendSwitch(0);
		super.onResume();
	}

	@Override
	public void onSensorChanged(SensorEvent evt) {
		// GYROSCOPE sensor event
		if (evt.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// Rotation about z moves x and rotation about x moves y. The rate is scaled by 30 and
			// cut to a whole number, so 0.5 rad/s on z gives dx -15.
			float dx = -(int) (evt.values[2] * 30);
			float dy = -(int) (evt.values[0] * 30);

			gyroActive = true;

			// The cursor moves only when the scaled rate differs from the previous event's.
			if (dx != lastDx || dy != lastDy) {

				// Guards the divisions below against a zero or negative factor.
				if (sensitivity <= 0) {
					sensitivity = (float) 0.01;
				}
				lastDx = dx;
				lastDy = dy;
				// Movement is the rate divided by sensitivity*100. With 0.06, a dx of -15 moves
				// the cursor 2.5 pixels left.
				cursorX += lastDx / (sensitivity * 100);
				cursorY += lastDy / (sensitivity * 100);

				// Clamps to 0..screenWidth and 0..screenHeight.
				if (cursorX > screenWidth) {
					cursorX = screenWidth;
				} else if (cursorX < 0) {
					cursorX = 0;
				}
				if (cursorY > screenHeight) {
					cursorY = screenHeight;
				} else if (cursorY < 0) {
					cursorY = 0;
				}
			}

			// Throttle: at 0.06 a position goes out at most once per 6 ms, together with the
			// current button state.
			if (System.currentTimeMillis() - lastSendTime > (sensitivity * 100)) {
				lastSendTime = System.currentTimeMillis();
				remoteClient.sendGyroscope(cursorX, cursorY, buttonState);
			}
		}
		// ACCELEROMETER sensor event
		else if (!gyroActive) {
			float[] values = evt.values;
			boolean update = false;

			// Advance first, then write, so the newest sample is always at sampleIndex.
			if (sampleIndex == 9) {
				sampleIndex = 0;
			} else {
				sampleIndex++;
			}

			sampleX[sampleIndex] = -values[0];
			sampleY[sampleIndex] = -values[1];
			sampleZ[sampleIndex] = -values[2];

			float x = -values[0];
			float y = -values[1];

			if (prevAccelX == -1 || prevAccelY == -1) {
				prevAccelX = x;
				prevAccelY = y;
				return;
			}

			// Only a change larger than sensitivity counts, and the baseline moves only on that
			// axis.
			if (Math.abs(x - prevAccelX) > sensitivity) {
				float dx = x - prevAccelX;
				prevAccelX = x;
				update = true;
			}
			if (Math.abs(y - prevAccelY) > sensitivity) {
				float dy = y - prevAccelY;
				prevAccelY = y;
				update = true;
			}

			if (update) {
				long time = System.currentTimeMillis();
				// At most one send per millisecond.
				if (time - lastSendTime <= 0) {
					return;
				}
				lastSendTime = time;
				if (null != remoteClient) {
					// Sends the smoothed x and y from the ring, not the single reading.
					remoteClient.sendAirMouse(trimmedMean(sampleX), trimmedMean(sampleY),
							buttonState);
				}
			}
		}
	}

	/**
	 * Sorts a copy, drops the two smallest and two largest values and averages the rest. For 1..10
	 * it averages 3..8, giving 5.5. The array must hold more than four values.
	 */
	private float trimmedMean(float[] values) {
		float[] sorted = values.clone();
		Arrays.sort(sorted);
		float result = 0;
		for (int i = 2; i < sorted.length - 2; i++) {
			result += sorted[i];
		}
		return result / (sorted.length - 4);
	}

	/**
	 * Reads the factor from this activity's private preferences, default 0.06. saveFactor writes
	 * the same key with a blocking commit.
	 */
	private float getSavedFactor() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		return prefs.getFloat("DELTA_ACCELEROMETER", (float) 0.06);
	}

	final void saveFactor(float factor) {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		preferences.edit().putFloat("DELTA_ACCELEROMETER", factor).commit();
	}

	private float lastDx = 0;
	private float lastDy = 0;

	// cursor position
	private float cursorX = 0;
	private float cursorY = 0;

	// misc info about the screen
	float screenWidth = 1280;
	float screenHeight = 720;

	private void initSensors() {
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroActive = false;
	}

	/**
	 * Calibrate puts the cursor in the middle, 640 x 360 with the default size.
	 */
	private void centerCursor() {
		cursorX = screenWidth / 2;
		cursorY = screenHeight / 2;
	}

	/**
	 * True only if the whole string is ASCII digits.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eventAction = event.getAction();
		switch (v.getId()) {
		case R.id.full_touchPad_mouse:
			// In gyro mode a down or up is sent at once as button 0 or 1, and the state is reset
			// to -1. Any other action marks a drag (2) for the next sensor send.
			if (gyroActive) {
				buttonState = event.getAction();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// left up
					remoteClient.sendGyroscope(cursorX, cursorY, 1);
					buttonState = -1;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// left down
					remoteClient.sendGyroscope(cursorX, cursorY, 0);
					buttonState = -1;
				} else{
					//DragNDrop
					buttonState = 2;
				}
				return true;
			} else{
				// In accelerometer mode clicks carry the smoothed tilt. After a down the state
				// becomes 0 below, and a move stays 2 because ACTION_MOVE is 2.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// left up
					remoteClient.sendAirMouse(trimmedMean(sampleX), trimmedMean(sampleY), 1);
					buttonState = -1;
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// left down
					remoteClient.sendAirMouse(trimmedMean(sampleX), trimmedMean(sampleY), 0);
				} else{
					//DragNDrop
					buttonState = 2;
				}
			}
			buttonState = eventAction;
			return true;
		// The remaining buttons act only on release and return false.
		case R.id.calibrate:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				centerCursor();
			}
			break;
		case R.id.back:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteClient.sendKey(KeyEvent.KEYCODE_BACK);
			}
			break;
		case R.id.home:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteClient.sendKey(KeyEvent.KEYCODE_HOME);
			}
			break;
		case R.id.keyboard:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				startActivity(new Intent(AirMouseActivity.this,
						KeyboardActivity.class));
			}
			break;
		}
		return false;
	}

}
