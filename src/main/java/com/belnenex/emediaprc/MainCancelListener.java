/*
 * Dialog button listener for the main activity whose only action is cancelling the dialog that was
 * clicked.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;

class MainCancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
