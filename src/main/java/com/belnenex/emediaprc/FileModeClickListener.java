/*
 * Handles a tap on the file tab: it switches the main activity to plain file browsing, highlights
 * only the file tab, turns off the cached file list and grid mode, and reopens the root directory.
 */
package com.belnenex.emediaprc;

import android.view.View;

class FileModeClickListener implements View.OnClickListener {
    final MainActivity activity;

    FileModeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Cancels a pending filter rescan; with mode 1, that pass matches no filter branch and
        // would empty the visible list.
        this.activity.handler.removeMessages(6);
        this.activity.mode = 1;
        MainActivity.viewMode = 0;
        this.activity.audioTab.setBackgroundDrawable(null);
        this.activity.videoTab.setBackgroundDrawable(null);
        this.activity.docTab.setBackgroundDrawable(null);
        this.activity.imageTab.setBackgroundDrawable(null);
        this.activity.fileTab.setBackgroundResource(R.drawable.toolbar_inner_press);
        this.activity.listMode = false;
        MainActivity.useCachedFiles = false;
        this.activity.gridMode = false;
        this.activity.pendingReload = false;
        // When the grid is showing, switch back to the list and rebuild its adapter.
        if (this.activity.gridView.getVisibility() == View.VISIBLE) {
            this.activity.handler.sendEmptyMessage(5);
            this.activity.handler.sendEmptyMessage(2);
        }
        this.activity.navigateTo(this.activity.rootDir);
    }
}
