/*
 * Later only closes the prompt and stores nothing, so the next check asks again.
 */
package com.belnenex.update;

import android.content.DialogInterface;

class UpdateLaterClickListener implements android.content.DialogInterface.OnClickListener {
	final UpdateChecker owner;

	UpdateLaterClickListener(UpdateChecker owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
