/*
 * Handles a tap on the image tab: it sets image mode, highlights only the image tab, shows a
 * two-column grid with a new adapter and triggers a filter pass that lists the folders holding
 * images.
 */
package com.belnenex.emediaprc;

import android.view.View;

class ImageModeClickListener implements View.OnClickListener {
    final MainActivity activity;

    ImageModeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.handler.removeMessages(6);
        this.activity.mode = 2;
        MainActivity.viewMode = 1;
        this.activity.lastFileCount = this.activity.allFiles.size();
        this.activity.audioTab.setBackgroundDrawable(null);
        this.activity.videoTab.setBackgroundDrawable(null);
        this.activity.docTab.setBackgroundDrawable(null);
        this.activity.imageTab.setBackgroundResource(R.drawable.toolbar_inner_press);
        this.activity.fileTab.setBackgroundDrawable(null);
        this.activity.listMode = true;
        this.activity.selectedFile = null;
        // Message 4 hides the list and puts a fresh adapter on the grid, before filter message 6
        // fills it.
        this.activity.handler.sendEmptyMessage(4);
        this.activity.gridView.setNumColumns(2);
        this.activity.gridMode = true;
        MainActivity.useCachedFiles = true;
        this.activity.pendingReload = false;
        this.activity.handler.sendEmptyMessage(6);
        if (MainActivity.cachedFiles != null) {
            MainActivity.cachedFiles = null;
        }
        // Clearing folderScanned lets the next filter pass add the camera folders again.
        this.activity.folderScanned = false;
        this.activity.scrollPosition = 0;
    }
}
