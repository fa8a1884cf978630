/*
 * Runs AirMouseActivity against the Box fake shared with AppsHelperActivityTest, with an
 * accelerometer and a gyroscope added to Robolectric's sensor manager. The launch result is faked
 * as the box list's reply. Sensor events, pad touches and button touches are then each checked as
 * the exact text the box receives, and a second launch checks that the seek bar setting comes
 * back.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.belnenex.emediaprc.tvremote.AppsHelperActivityTest.Box;
import com.belnenex.emediaprc.tvremote.KeyboardActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AirMouseActivityTest {
	/**
	 * Matches the event name and two numeric lines; each expectation appends the third field and
	 * the blank line that ends a message.
	 */
	private static final String MOUSE = "^AIRMOUSEEVNET\r\n[-0-9.E]+\r\n[-0-9.E]+\r\n";
	private ShadowSensorManager sensors;

	private static void touch(View v, int action) {
		// Both times are 0 and the point is (10, 10); only the action differs between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/** Sends a sensor event a little later than the last one (the app drops events too close). */
	private void sense(Sensor sensor, float... values) throws InterruptedException {
		// Moves both Robolectric's clock and real time on by 60 ms, so the gap shows whichever
		// clock the app reads.
		SystemClock.sleep(60);
		Thread.sleep(60);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	@Test
	public void sensorsAndPadMoveTheBoxCursorAndSensitivityIsKept() throws Exception {
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService("sensor"));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sensors.addSensor(accel);
		sensors.addSensor(gyro);
		try (Box box = new Box()) {
			// Launched from the home screen: the box comes back from the box list.
			AirMouseActivity activity = Robolectric.buildActivity(AirMouseActivity.class,
					new Intent(Intent.ACTION_MAIN)).setup().get();
			Intent find = shadowOf(activity).getNextStartedActivity();
			// The port handed back is the fake box's listening port on 127.0.0.1.
			shadowOf(activity).receiveResult(find, Activity.RESULT_OK, new Intent()
					.putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", box.server.getLocalPort()));
			box.accept();
			box.expect("^SWICHEVENT\r\n0\r\n\r\n");

			sense(accel, 2, 3, 9);
			sense(accel, 4, 5, 9);
			// Two accelerometer readings precede the first mouse event; its third field is -1,
			// against 0 for pad down and 1 for pad up below.
			box.expect(MOUSE + "-1\r\n\r\n");

			View pad = activity.findViewById(R.id.full_touchPad_mouse);
			touch(pad, MotionEvent.ACTION_DOWN);
			box.expect(MOUSE + "0\r\n\r\n");
			touch(pad, MotionEvent.ACTION_UP);
			box.expect(MOUSE + "1\r\n\r\n");

			// Turning the phone left by 1 rad/s moves the cursor 30 / (0.06 * 100) = 5 px right.
			sense(gyro, 0, 0, -1);
			// Before the pad is touched the third field may be any single signed digit; after
			// ACTION_DOWN it must be 0.
			box.expect("^GYROSCOPEEVENT\r\n5.0\r\n0.0\r\n-?[0-9]\r\n\r\n");
			touch(pad, MotionEvent.ACTION_DOWN);
			box.expect("^GYROSCOPEEVENT\r\n5.0\r\n0.0\r\n0\r\n\r\n");

			touch(activity.findViewById(R.id.back), MotionEvent.ACTION_UP);
			box.expect("^KEYEVENT\r\n4\r\n\r\n");
			touch(activity.findViewById(R.id.keyboard), MotionEvent.ACTION_UP);
			assertEquals(KeyboardActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

			((SeekBar) activity.findViewById(R.id.seekfactor)).setProgress(30);
		}
		// The static is changed before the second launch, yet progress 30 and a tip ending in 0.60
		// are expected back.
		AirMouseActivity.sensitivity = 0.12f;
		AirMouseActivity again = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
		assertEquals(30, ((SeekBar) again.findViewById(R.id.seekfactor)).getProgress());
		assertTrue(((TextView) again.findViewById(R.id.tiptext)).getText().toString().endsWith("0.60"));
	}
}
