/*
 * Dialog button handler that only cancels the dialog; the activity it holds is not used here.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final AppsHelperActivity activity;

	CancelClickListener(AppsHelperActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.cancel();
	}
}
