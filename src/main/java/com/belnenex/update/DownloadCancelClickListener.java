/*
 * Closes the download dialog and sets the cancel flag that DownloadThread checks after each chunk,
 * which ends the copy.
 */
package com.belnenex.update;

import android.content.DialogInterface;

class DownloadCancelClickListener implements android.content.DialogInterface.OnClickListener {
	final UpdateChecker owner;

	DownloadCancelClickListener(UpdateChecker owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.cancelled = true;
	}
}
