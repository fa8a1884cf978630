/*
 * Runs on the UI thread and acts on the numbers the worker threads post: 1 moves the progress bar,
 * 2 installs the downloaded file, 3 shows the update prompt. Dialog work is skipped once the
 * activity is finishing.
 */
package com.belnenex.update;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
	final UpdateChecker owner;

	UpdateHandler(UpdateChecker owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// 更新进度条
			if (!owner.activity.isFinishing() && (owner.progressBar != null)) {
				owner.progressBar.setProgress(owner.downloadProgress);
			}
			break;
		case 2:
			// 安装文件
			owner.installApk();
			break;
		case 3:
			try {
				if (!owner.activity.isFinishing()) {
					owner.showUpdateDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}
}
