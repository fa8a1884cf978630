package com.belnenex.emediaprc;

import android.view.View;

/**
 * The document tab: lists every document file found on the phone.
 */
class DocModeClickListener implements View.OnClickListener {
    final MainActivity activity;

    DocModeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.handler.removeMessages(6);
        this.activity.mode = 5;
        MainActivity.viewMode = 0;
        this.activity.videoTab.setBackgroundDrawable(null);
        this.activity.imageTab.setBackgroundDrawable(null);
        this.activity.fileTab.setBackgroundDrawable(null);
        this.activity.audioTab.setBackgroundDrawable(null);
        this.activity.docTab.setBackgroundResource(R.drawable.toolbar_inner_press);
        this.activity.listMode = true;
        MainActivity.useCachedFiles = true;
        this.activity.gridMode = false;
        this.activity.pendingReload = false;
        this.activity.selectedFile = null;
        // Messages run in order: back to list view, rebuild the adapter, then filter document files.
        this.activity.handler.sendEmptyMessage(5);
        this.activity.handler.sendEmptyMessage(2);
        this.activity.lastFileCount = this.activity.allFiles.size();
        this.activity.handler.sendEmptyMessage(6);
        if (MainActivity.cachedFiles != null) {
            MainActivity.cachedFiles = null;
        }
    }
}
