/*
 * Pauses position polling while the user drags the progress bar, then seeks to the released point
 * and resumes polling, so polls cannot move the thumb mid-drag.
 */
package com.belnenex.emediaprc;

import android.widget.SeekBar;

class SeekBarDragListener implements SeekBar.OnSeekBarChangeListener {

	final RemotePlayer player;

	SeekBarDragListener(RemotePlayer player) {
		this.player = player;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		player.pollPosition = false;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		player.seekTo(seekBar.getProgress());
		player.pollPosition = true;
	}

}
