/*
 * Dialog button listener that closes its dialog by cancelling it and leaves the main activity's
 * state unchanged.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;

class CopyCancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CopyCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
