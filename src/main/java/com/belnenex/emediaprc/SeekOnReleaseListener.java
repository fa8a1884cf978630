/*
 * Sends the volume bar's value to the player only when a drag ends; changes made during the drag
 * send nothing.
 */
package com.belnenex.emediaprc;

import android.widget.SeekBar;

class SeekOnReleaseListener implements SeekBar.OnSeekBarChangeListener {

	final RemotePlayer player;

	SeekOnReleaseListener(RemotePlayer player) {
		this.player = player;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		player.setVolume(seekBar.getProgress());
	}

}
