/*
 * Dialog button listener that sends the "theme" command through the image viewer, whichever button
 * was pressed.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;

class ThemeClickListener implements DialogInterface.OnClickListener {
    final ImageControl imageControl;

    ThemeClickListener(ImageControl imageControl) {
        this.imageControl = imageControl;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.imageControl.sendCommand("theme");
    }
}
