package com.belnenex.emediaprc;

import android.view.View;

/**
 * The video (mode 4) and document (mode 5) tabs: list every video or document file found on the
 * phone.
 */
class TabModeClickListener implements View.OnClickListener {
    final MainActivity activity;
    final int mode;

    TabModeClickListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public void onClick(View v) {
        this.activity.handler.removeMessages(6);
        this.activity.mode = mode;
        MainActivity.viewMode = 0;
        this.activity.videoTab.setBackgroundDrawable(null);
        this.activity.docTab.setBackgroundDrawable(null);
        this.activity.imageTab.setBackgroundDrawable(null);
        this.activity.fileTab.setBackgroundDrawable(null);
        this.activity.audioTab.setBackgroundDrawable(null);
        (mode == 4 ? this.activity.videoTab : this.activity.docTab).setBackgroundResource(R.drawable.toolbar_inner_press);
        this.activity.listMode = true;
        MainActivity.useCachedFiles = true;
        this.activity.gridMode = false;
        this.activity.pendingReload = false;
        this.activity.selectedFile = null;
        // Messages run in order: back to list view, rebuild the adapter, then filter video or document files.
        this.activity.handler.sendEmptyMessage(5);
        this.activity.handler.sendEmptyMessage(2);
        this.activity.lastFileCount = this.activity.allFiles.size();
        this.activity.handler.sendEmptyMessage(6);
        if (MainActivity.cachedFiles != null) {
            MainActivity.cachedFiles = null;
        }
    }
}
