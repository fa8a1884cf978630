package com.belnenex.emediaprc;

import android.view.View;

/**
 * The video tab: lists every video file found on the phone.
 */
class VideoModeClickListener implements View.OnClickListener {
    final MainActivity activity;

    VideoModeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.handler.removeMessages(6);
        this.activity.mode = 4;
        MainActivity.viewMode = 0;
        this.activity.docTab.setBackgroundDrawable(null);
        this.activity.imageTab.setBackgroundDrawable(null);
        this.activity.fileTab.setBackgroundDrawable(null);
        this.activity.audioTab.setBackgroundDrawable(null);
        this.activity.videoTab.setBackgroundResource(R.drawable.toolbar_inner_press);
        this.activity.listMode = true;
        MainActivity.useCachedFiles = true;
        this.activity.gridMode = false;
        this.activity.pendingReload = false;
        this.activity.selectedFile = null;
        // Messages run in order: back to list view, rebuild the adapter, then filter video files.
        this.activity.handler.sendEmptyMessage(5);
        this.activity.handler.sendEmptyMessage(2);
        this.activity.lastFileCount = this.activity.allFiles.size();
        this.activity.handler.sendEmptyMessage(6);
        if (MainActivity.cachedFiles != null) {
            MainActivity.cachedFiles = null;
        }
    }
}
