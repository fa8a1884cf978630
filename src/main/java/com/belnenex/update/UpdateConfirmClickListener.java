/*
 * On confirm, closes the prompt and opens the download progress dialog, which also starts the
 * download, unless the activity is finishing. Errors are only logged.
 */
package com.belnenex.update;

import android.content.DialogInterface;

class UpdateConfirmClickListener implements android.content.DialogInterface.OnClickListener {
	final UpdateChecker owner;

	UpdateConfirmClickListener(UpdateChecker owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			if (!owner.activity.isFinishing()) {
				// 显示下载对话框
				owner.showProgressDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
