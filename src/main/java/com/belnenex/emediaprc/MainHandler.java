/*
 * Runs the main activity's UI work that click listeners and background runnables post as messages,
 * so their changes reach views on the handler's thread. Listeners queue a view switch (4 or 5) or
 * an adapter rebuild (2) before a filter pass (6), and the handler processes them in that order,
 * so the filter pass works against the adapter just installed. The filter pass reads mode and
 * allFiles from the activity and writes visibleFiles.
 */
package com.belnenex.emediaprc;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;

/**
 * Message dispatcher for the main activity. Codes: 0 device lookup, 1 auth send, 2/4/5 adapter
 * rebuilds, 6 file filtering, 7 refresh.
 */
class MainHandler extends Handler {
    final MainActivity activity;

    MainHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // The progress dialog is dismissed only while the activity is not finishing.
                if (this.activity.progressDialog != null && !this.activity.isFinishing()) {
                    this.activity.progressDialog.dismiss();
                }
                // On models whose name contains "9300" with a known server IP, the lookup screen
                // is skipped and the list adapter is rebuilt instead; all other cases open the
                // lookup screen with request code 10.
                if (Build.MODEL != null && Build.MODEL.contains("9300")) {
                    if (this.activity.app.getServerIp() == null) {
                        this.activity.startActivityForResult(new Intent(this.activity, FindDeviceActivity.class), 10);
                        return;
                    }
                    sendEmptyMessage(2);
                    return;
                }
                this.activity.startActivityForResult(new Intent(this.activity, FindDeviceActivity.class), 10);
                return;
            case 1:
                // 8000 is used when the remote server is unbound or its port call fails, since any
                // exception here is swallowed.
                int port = 8000;
                try {
                    port = this.activity.remoteServer.getPort();
                } catch (Exception e) {
                }
                if (this.activity.app != null) {
                    this.activity.sendAuth(port, "onelong");
                    return;
                }
                return;
            case 2:
                // The old adapter is invalidated before it is replaced, so views still bound to it
                // drop their data.
                this.activity.adapter.notifyDataSetInvalidated();
                this.activity.adapter = new GalleryAdapter(this.activity);
                this.activity.listView.setAdapter(this.activity.adapter);
                this.activity.adapter.notifyDataSetChanged();
                return;
            case 4:
                // Only the grid gets the new adapter here; case 5 does the reverse for the list.
                this.activity.adapter.notifyDataSetInvalidated();
                this.activity.adapter = new GalleryAdapter(this.activity);
                this.activity.listView.setVisibility(View.GONE);
                this.activity.gridView.setVisibility(View.VISIBLE);
                this.activity.gridView.setAdapter(this.activity.adapter);
                return;
            case 5:
                this.activity.adapter.notifyDataSetInvalidated();
                this.activity.adapter = new GalleryAdapter(this.activity);
                this.activity.listView.setVisibility(View.VISIBLE);
                this.activity.gridView.setVisibility(View.GONE);
                this.activity.listView.setAdapter(this.activity.adapter);
                return;
            case 6:
                this.activity.adapter.notifyDataSetInvalidated();
                // visibleFiles is rebuilt from scratch on every pass, so repeated passes never
                // stack duplicates.
                this.activity.visibleFiles.clear();
                // An empty allFiles leaves visibleFiles cleared, sends no change notification and
                // schedules no rescan.
                if (this.activity.allFiles.size() > 0) {
                    for (File f : this.activity.allFiles) {
                        // mode selects the filter: 3 keeps audio and 4 video by MIME prefix, 2
                        // keeps folders of images, and 5 keeps documents by extension. Any other
                        // mode leaves the list empty.
                        if (this.activity.mode == 3) {
                            if (MimeTypeResolver.getMimeType(f.getAbsolutePath()).startsWith("audio/")) {
                                this.activity.visibleFiles.add(f);
                            }
                        } else if (this.activity.mode == 4) {
                            if (MimeTypeResolver.getMimeType(f.getAbsolutePath()).startsWith("video/")) {
                                this.activity.visibleFiles.add(f);
                            }
                        } else if (this.activity.mode == 2) {
                            if (MimeTypeResolver.getMimeType(f.getAbsolutePath()).startsWith("image/")) {
                                // Image mode lists folders, not files. Camera folders are added
                                // once per scan, then each image's parent, without duplicates.
                                if (!this.activity.folderScanned) {
                                    // Reads the first two cameraDirs entries, which the array must
                                    // hold.
                                    for (int i = 0; i < 2; i++) {
                                        File camera = new File(MainActivity.cameraDirs[i]);
                                        if (camera.exists() && camera.isDirectory() && !this.activity.visibleFiles.contains(camera)) {
                                            this.activity.visibleFiles.add(camera);
                                        }
                                    }
                                    this.activity.folderScanned = true;
                                }
                                // Example: /sdcard/DCIM/a.jpg and /sdcard/DCIM/b.jpg add
                                // /sdcard/DCIM once, since contains compares File paths with
                                // equals.
                                File parent = new File(f.getParent());
                                if (parent.isDirectory() && parent.exists() && !this.activity.visibleFiles.contains(parent)) {
                                    this.activity.visibleFiles.add(parent);
                                }
                            }
                        } else if (this.activity.mode == 5) {
                            String name = f.getName();
                            // Extension matching is case-sensitive, so REPORT.PDF is not listed.
                            if (name.endsWith(".txt") || name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".xls") || name.endsWith(".xlsx") || name.endsWith(".ppt") || name.endsWith(".pptx")) {
                                this.activity.visibleFiles.add(f);
                            }
                        }
                    }
                    this.activity.adapter.notifyDataSetChanged();
                    // keep rescanning while the file list is still growing
                    if (this.activity.lastFileCount != this.activity.allFiles.size()) {
                        this.activity.lastFileCount = this.activity.allFiles.size();
                        sendEmptyMessageDelayed(6, 3000);
                        return;
                    }
                    return;
                }
                return;
            case 7:
                if (this.activity.progressDialog != null && !this.activity.isFinishing()) {
                    this.activity.progressDialog.dismiss();
                }
                // Refresh first closes the progress dialog, the same way case 0 does.
                this.activity.refreshFiles();
                return;
            default:
                return;
        }
    }
}
