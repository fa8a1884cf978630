/*
 * Downloads the update package named in the parsed info into the download folder on external
 * storage, off the UI thread. It reports through UpdateChecker's handler: message 1 after each
 * read with downloadProgress set, and message 2 when the stream ends. Nothing is fetched when
 * storage is not mounted. The loop stops early once cancelled is set, and the progress dialog is
 * dismissed however the run ends.
 */
package com.belnenex.update;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadThread extends Thread {
	final UpdateChecker owner;

	DownloadThread(UpdateChecker owner) {
		super();
		this.owner = owner;
	}

	public void run() {
		try {
			// 判断SD卡是否存在，并且是否具有读写权限
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// 获得存储卡的路径
				String sdpath = Environment.getExternalStorageDirectory() + "/";
				// Stored on the owner so installApk looks in the same folder.
				owner.downloadDir = sdpath + "download";
				URL url = new URL((String) owner.updateInfo.get("url"));
				// 创建连接
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// 获取文件大小
				int totalLength = conn.getContentLength();
				// 创建输入流
				InputStream is = conn.getInputStream();

				File file = new File(owner.downloadDir);
				// 判断文件目录是否存在
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(owner.downloadDir,
						(String) owner.updateInfo.get("name"));
				// Rejects a name from the server that resolves outside the folder, such as one
				// containing ../.
				if (!isInsideDir(file, apkFile)) {
					is.close();
					throw new IOException("Invalid file name: "
							+ owner.updateInfo.get("name"));
				}
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				// 缓存
				byte buf[] = new byte[1024];
				// 写入到文件中
				do {
					int numread = is.read(buf);
					if (numread > 0) count += numread;
					// 计算进度条位置
					owner.downloadProgress = (int) (((float) count / totalLength) * 100);
					// 更新进度
					owner.handler.sendEmptyMessage(1);
					// End of stream: install is requested only here, never after a cancel.
					if (numread <= 0) {
						// 下载完成
						owner.handler.sendEmptyMessage(2);
						break;
					}

					fos.write(buf, 0, numread);
					// 判断是否取消
				} while (!owner.cancelled);

				// 关闭文件流
				fos.close();
				// 关闭输入流
				is.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		owner.progressDialog.dismiss();
	}

	/**
	 * The added separator keeps /sdcard/download2/x from passing as inside /sdcard/download.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
