/*
 * Runs the check off the UI thread. Only a newer version sets FindDeviceActivity.isRunning and
 * posts message 3 for the dialog.
 */
package com.belnenex.update;

import com.belnenex.emediaprc.FindDeviceActivity;

class UpdateCheckTask implements Runnable {
	final UpdateChecker owner;

	UpdateCheckTask(UpdateChecker owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.checkForUpdate()) {
			FindDeviceActivity.isRunning = true;
			owner.handler.sendEmptyMessage(3);
		}
	}
}
