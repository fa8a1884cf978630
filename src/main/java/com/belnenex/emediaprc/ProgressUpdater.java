/*
 * Runs a background loop that polls the remote player and posts results to uiHandler. It first
 * drains the socket under a 500 ms timeout. A server version above 22 sets newServer, which
 * chooses the set of queries. Then, about every 950 ms until stopRequested is set, it fetches the
 * duration (message 2), the position when pollPosition allows (message 0) and the volume when
 * needed (message 1).
 */
package com.belnenex.emediaprc;

import java.net.SocketException;

class ProgressUpdater implements Runnable {

	final RemotePlayer player;

	ProgressUpdater(RemotePlayer player) {
		this.player = player;
	}

	@Override
	public void run() {
		// The socket's own timeout is read back so it can be restored after the drain.
		int soTimeout = 3000;
		try {
			if (player.app.getSocket() != null) {
				soTimeout = player.app.getSocket().getSoTimeout();
				player.app.getSocket().setSoTimeout(500);
				player.drainSocket();
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		// When a socket exists, the version query also runs under the 500 ms timeout.
		player.newServer = player.getServerVersion() > 22;

		try {
			if (player.app.getSocket() != null) {
				player.app.getSocket().setSoTimeout(soTimeout);
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		// A failed query lands in its own catch and only skips that message; an interrupt is
		// logged and the loop goes on.
		while (!player.stopRequested) {
			try {
				Thread.sleep(950);
				if (player.newServer) {
					try {
						player.duration = player.getMediaDuration();
						player.uiHandler.sendEmptyMessage(2);
					} catch (Exception ex) {
						// ignore it;
					}
				} else {
					try {
						player.duration = player.getDuration();
						player.uiHandler.sendEmptyMessage(2);
					} catch (Exception ex) {

					}

				}

				// The position is not polled while pollPosition is false, that is, during a seek bar
				// drag.
				if (player.pollPosition) {

					if (player.newServer) {
						try {

							player.currentPosition = player
									.queryPlaybackStatus();
							player.uiHandler.sendEmptyMessage(0);
						} catch (Exception e) {
							// ignore it
						}

					} else {
						try {

							player.currentPosition = player
									.getPlaybackPosition();
							player.uiHandler.sendEmptyMessage(0);
						} catch (Exception ex) {

						}
					}

				}
				// Polls the volume while the bar's max is below 10 or after a track change. For
				// example, a reply of 7/15 sets the current volume to 7 and the maximum to 15.
				if (player.volumeSeekBar.getMax() < 10 || player.trackChanged) {
					if (player.newServer) {
						try {
							String strVolume = player.getCurrentVolume();
							String[] parts = strVolume.split("/");
							player.currentVolume = Integer.valueOf(parts[0]);
							player.maxVolume = Integer.valueOf(parts[1]);
							player.uiHandler.sendEmptyMessage(1);
							player.trackChanged = false;

						} catch (Exception e) {

						}
					} else {
						try {
							String strVolume = player.getVolume();
							String[] parts = strVolume.split("/");
							player.currentVolume = Integer.valueOf(parts[0]);
							player.maxVolume = Integer.valueOf(parts[1]);
							player.uiHandler.sendEmptyMessage(1);
							player.trackChanged = false;

						} catch (Exception ex) {

						}
					}

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}
