/*
 * Applies values that ProgressUpdater stores on RemotePlayer and turns special position codes into
 * playback actions. -2 marks the end of a track, -4 moves to the previous track, -1 finishes with
 * a notice, and -3 stops in two steps. endReports counts consecutive -2 reports. stopReported and
 * the delayed message 3 form a five-second window.
 */
package com.belnenex.emediaprc;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Random;

/**
 * Applies state polled by ProgressUpdater: message 0 carries the position, 1 the volume, 2 the
 * duration, and 3 clears stopReported.
 */
class PlayerHandler extends Handler {

	final RemotePlayer player;
	/**
	 * The number of consecutive -2 positions seen so far.
	 */
	int  endReports= 0;
	PlayerHandler(RemotePlayer player) {
		this.player = player;
	}

	
	
	@Override
	public void handleMessage(Message msg) {

		// Any other position breaks the run. For example, after -2, -2, 500, -2 it still needs two
		// more -2 reports before it acts.
		if (player.currentPosition != -2) {
			endReports = 0;
		}

		if (msg.what == 0) {
			
			// Zero and unlisted negative codes leave the bar and the time text unchanged.
			if (player.currentPosition > 0){
				
				
				player.progressSeekBar.setProgress(player.currentPosition);
				player.timeView = (TextView) player.findViewById(R.id.time_current);
				player.timeView.setText(player.formatTime(player.currentPosition));
				
			}else if(player.currentPosition == -2){
				
	
				// Acts on the third consecutive -2 report (endReports goes 0, 1, 2), then resets the
				// counter.
				if(endReports >1){
					
					
					
					
					
				// Mode 1 advances, mode 0 reopens the entry at currentIndex, and mode 2 picks a
				// random entry.
				if(player.loopMode == 1){
					
					
					player.playNext();
					
				}else if(player.loopMode == 0){

					
					
					File file = (File) player.playlistAdapter.getItem(player.currentIndex);
					player.openFile(file);
					player.titleView.setText(file.getName());
					player.playlistAdapter.notifyDataSetChanged();
					
				}else if(player.loopMode ==2){
				
					
					Random random = new Random();
					// nextInt gives an index from 0 to size-1, so the playlist must not be empty
					// here.
					player.currentIndex =  random.nextInt(player.playlistAdapter.items.size());

					File file = (File) player.playlistAdapter.getItem(player.currentIndex);
					player.openFile(file);
					player.titleView.setText(file.getName());
					player.playlistAdapter.notifyDataSetChanged();
					
				}
					
          	endReports = 0;
				}
			    else{
			    	endReports++;
			    }
			
			}else if(player.currentPosition == -4){
				
				
				
				player.playPrevious();
			}
			else if (player.currentPosition == -1) {
				Toast.makeText(player, R.string.checkout, Toast.LENGTH_LONG)
						.show();
				player.finish();
			}
			else if(player.currentPosition == -3){
				// A second -3 within five seconds finishes the activity; otherwise the delayed
				// message 3 clears stopReported.
				if(player.stopReported){
					player.finish();
					player.stopReported = false;
				}else{
					player.stopReported = true;
					this.sendEmptyMessageDelayed(3,5000);
				}
			}
			
		} else if (msg.what == 1) {
			player.volumeSeekBar.setMax(player.maxVolume);
			player.volumeSeekBar.setProgress(player.currentVolume);
		} else if (msg.what == 2) {
			// The maximum and total time change only for a positive duration that differs from
			// cachedTime.
			if (player.cachedTime != player.duration && player.duration > 0) {
				player.progressSeekBar.setMax(player.duration);
				TextView txtView = (TextView) player.findViewById(R.id.time);
				txtView.setText(player.formatTime(player.duration));
			}
		}else if(msg.what == 3){
         player.stopReported = false;
		}
	}
}
