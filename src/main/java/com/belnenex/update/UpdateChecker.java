/*
 * Checks a remote XML file for a newer version of a package, then takes the user through download
 * and install. startCheck runs checkForUpdate on a new thread, and the handler then shows the
 * update dialog. Confirming opens the progress dialog, which starts DownloadThread, and its end
 * message triggers installApk. The package-private fields are shared state: worker threads write
 * updateInfo, downloadDir, downloadProgress and cancelled, and the handler and dialogs read them.
 */
package com.belnenex.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.belnenex.emediaprc.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateChecker {
	Activity activity;
	String downloadDir;
	private String url;
	private String packageName;
	/**
	 * Created with the constructing thread's looper, so an UpdateChecker must be built on the UI
	 * thread for the dialogs to run there.
	 */
	Handler handler = new UpdateHandler(this);
	HashMap updateInfo;
	ProgressBar progressBar;
	int downloadProgress;
	boolean cancelled = false;

	public UpdateChecker(Context context, String url, String packageName) {
		// The context must be an Activity; anything else fails this cast.
		this.activity = (Activity) context;
		this.url = url;
		this.packageName = packageName;
	}

	// 获取已安装的app的版本号
	private int getLocalVersionCode(Context context) {
		// Stays 0 when the package is not installed, so any positive remote version counts as
		// newer.
		int localVersion = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			localVersion = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVersion;
	}

	// 检查更新
	// 子线程调用
	final boolean checkForUpdate() {
		InputStream is = null;
		int localVersion = this.getLocalVersionCode(activity);
		try {
			URL url = new URL(this.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			is = conn.getInputStream();
		} catch (IOException e) {
			// A network failure just means no update.
			return false;

		}
		// XML解析
		UpdateInfoParser parser = new UpdateInfoParser();
		try {
			updateInfo = parser.parseUpdateInfo(is);
			is.close();
		} catch (Exception e) {
			return false;
		}
		if (updateInfo != null) {

			try {
				// A missing or non-numeric version makes valueOf throw NumberFormatException, so
				// the result is false. Only a strictly greater number means an update.
				int versionIdNet = Integer.valueOf((String) updateInfo
						.get("version"));
				if (versionIdNet > localVersion) {
					return true;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	// 弹出对话框
	final void showUpdateDialog() {
		AlertDialog.Builder builder = new Builder(activity);
		builder.setTitle(activity.getString(R.string.soft_update_title) + " "
				+ updateInfo.get("versionName"));
		builder.setMessage((String) updateInfo.get("detail"));
		// 更新
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new UpdateConfirmClickListener(this));
		// 稍后更新
		builder.setNegativeButton(R.string.soft_update_later,
				new UpdateLaterClickListener(this));
		Dialog noticeDialog = builder.create();
		// Neither dialog closes on an outside touch, so the user must pick a button.
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.show();
	}

	Dialog progressDialog;

	// 显示"正在下载"进度条
	final void showProgressDialog() {
		AlertDialog.Builder builder = new Builder(activity);
		builder.setTitle(R.string.soft_updating);
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DownloadCancelClickListener(this));
		progressDialog = builder.create();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// 下载文件
		startDownload();
	}

	// 开始下载
	private void startDownload() {
		Thread downloadThread = new DownloadThread(this);
		downloadThread.start();
	}

	// 安装APK
	final void installApk() {
		File apkfile = new File(downloadDir, (String) updateInfo.get("name"));
		// Gives up silently if the file is missing or lies outside downloadDir.
		if (!apkfile.exists()) {
			return;
		}
		try {
			File dir = new File(downloadDir != null ? downloadDir : "");
			if (!isInsideDir(dir, apkfile)) {
				return;
			}
		} catch (IOException e) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

	public void startCheck() {
		Thread thread = new Thread(new UpdateCheckTask(this));
		thread.start();
	}

	/**
	 * The same containment check as in DownloadThread, repeated here before install.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
