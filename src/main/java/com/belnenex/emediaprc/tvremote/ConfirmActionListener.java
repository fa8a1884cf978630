/*
 * On confirm, closes the dialog, asks the activity to uninstall the given package, deletes the
 * AppsInfoIp cache file and finishes the activity.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.DialogInterface;

class ConfirmActionListener implements DialogInterface.OnClickListener {
    final AppsHelperActivity activity;
    private final String packageName;

	ConfirmActionListener(AppsHelperActivity activity, String packageName) {
		this.activity=activity;
		this.packageName = packageName;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.cancel();
		activity.uninstallApp(packageName);
		activity.appInfoCache.deleteIpCache();
		activity.finish();
	}
}
