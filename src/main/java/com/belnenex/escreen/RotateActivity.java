/*
 * A small screen for adjusting the capture base rotation and turning off its reminder
 * notification. Each press of the rotate button adds 90 degrees to the service's static
 * baseRotate, wrapping to 0. The value is stored under "base_rotate" in the "settings"
 * preferences, which the service reads on creation. The checkbox stores "no_show_rotate", which
 * decides whether the reminder is posted. Finishing cancels the reminder.
 */
package com.belnenex.escreen;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belnenex.emediaprc.R;

public class RotateActivity extends Activity implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rotate_activity);

		findViewById(R.id.right).setOnClickListener(this);
		CheckBox checkBox = (CheckBox) findViewById(R.id.base_rotate_show);
		checkBox.setOnCheckedChangeListener(this);
		// The listener is already attached, so a stored true fires onCheckedChanged and writes the
		// same value back.
		checkBox.setChecked(isNoShowRotate(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.right:
			// Cycles 0, 90, 180, 270, 0; any result of 360 or more becomes 0.
			int rotate = ScreenCapService.baseRotate + 90;
			if (rotate >= 360) {
				rotate = 0;
			}
			ScreenCapService.baseRotate = rotate;
			saveRotate();
			break;

		default:
			break;
		}
	}

	private void saveRotate() {
		SharedPreferences p = getSharedPreferences("settings", MODE_PRIVATE);
		// commit writes synchronously; the service reads the value in its next onCreate.
		p.edit().putInt("base_rotate", ScreenCapService.baseRotate).commit();
	}

	private void saveNoShowRotate(Context ctx, boolean noShow) {
		SharedPreferences p = ctx.getSharedPreferences("settings", MODE_PRIVATE);
		p.edit().putBoolean("no_show_rotate", noShow).commit();
	}

	private boolean isNoShowRotate(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("settings", MODE_PRIVATE);
		return p.getBoolean("no_show_rotate", false);
	}

	@Override
	public void finish() {
		NotificationManager m = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// Same id the ServiceHandler posts the rotation reminder under.
		m.cancel(R.string.fix_rotate);
		super.finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		saveNoShowRotate(this, isChecked);
	}
}
