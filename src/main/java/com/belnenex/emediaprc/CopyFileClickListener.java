/*
 * On a dialog confirm, prepares the activity's saveFile for copying and then opens
 * CopyFileActivity, passing that file's path as the "saveFile" extra; prepareCopy runs before the
 * new screen starts.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;
import android.content.Intent;

class CopyFileClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CopyFileClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.prepareCopy(this.activity.saveFile);
        Intent intent = new Intent(this.activity, CopyFileActivity.class);
        intent.putExtra("saveFile", this.activity.saveFile.getPath());
        this.activity.startActivity(intent);
    }
}
