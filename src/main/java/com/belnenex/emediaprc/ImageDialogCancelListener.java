/*
 * Dialog button listener for the image viewer that just cancels its dialog and changes nothing on
 * the viewer.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;

class ImageDialogCancelListener implements DialogInterface.OnClickListener {
    final ImageControl imageControl;

    ImageDialogCancelListener(ImageControl imageControl) {
        this.imageControl = imageControl;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
