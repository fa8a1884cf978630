/*
 * Slider callback that maps progress to AirMouseActivity's static sensitivity, shows the value
 * doubled in the tip text and saves it on every change.
 */
package com.belnenex.emediaprc;

import android.widget.SeekBar;

class SensitivityListener implements SeekBar.OnSeekBarChangeListener {
	final AirMouseActivity activity;
	SensitivityListener(AirMouseActivity airMouseActivity) {
		activity = airMouseActivity;
	}
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
            // Progress 50 gives 0.5, displayed as 1.00; fromUser is ignored, so changes made in
            // code are saved as well.
            AirMouseActivity.sensitivity = progress * 1.0f / 100.0f;
        activity.tipText.setText(String.format("%s%.2f",
                activity.getString(R.string.tip_airmouse_factor_msg_fromat),AirMouseActivity.sensitivity*2));
        	activity.saveFactor(AirMouseActivity.sensitivity);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    	
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	
    }

}
