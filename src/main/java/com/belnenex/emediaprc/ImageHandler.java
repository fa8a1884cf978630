/*
 * Applies image viewer updates on the handler's thread for messages posted by the slideshow and
 * status poll loops: 1 swaps the stop control for play, 2 advances one image and opens it, 3
 * reopens the current image, and 4 shows the play control.
 */
package com.belnenex.emediaprc;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;

class ImageHandler extends Handler {
    final ImageControl imageControl;

    ImageHandler(ImageControl imageControl) {
        this.imageControl = imageControl;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                this.imageControl.stop.setVisibility(View.GONE);
                this.imageControl.play.setVisibility(View.VISIBLE);
                return;
            case 2:
                // Advancing wraps around. With 5 files, position 4 becomes 0 and positions 0 to 3
                // step up by one; a negative position is left unchanged.
                if (this.imageControl.position == this.imageControl.adapter.files.size() - 1) {
                    this.imageControl.position = 0;
                } else if (this.imageControl.position < this.imageControl.adapter.files.size() - 1 && this.imageControl.position >= 0) {
                    this.imageControl.position++;
                }
                // Neighbour paths are empty strings at either end of the list, so the first image
                // has no previous path and the last has no next.
                if (this.imageControl.position > 0) {
                    this.imageControl.previousPath = ((File) this.imageControl.adapter.getItem(this.imageControl.position - 1)).getAbsolutePath();
                } else {
                    this.imageControl.previousPath = "";
                }
                if (this.imageControl.position < this.imageControl.adapter.files.size() - 1) {
                    this.imageControl.nextPath = ((File) this.imageControl.adapter.getItem(this.imageControl.position + 1)).getAbsolutePath();
                } else {
                    this.imageControl.nextPath = "";
                }
                File currentItem = (File) this.imageControl.adapter.getItem(this.imageControl.position);
                this.imageControl.title.setText(currentItem.getName());
                this.imageControl.openFile(currentItem);
                // Notifying the adapter redraws the gallery views, which follow position while
                // playing.
                this.imageControl.adapter.notifyDataSetChanged();
                return;
            case 3:
                File selectedItem = (File) this.imageControl.adapter.getItem(this.imageControl.position);
                this.imageControl.title.setText(selectedItem.getName());
                this.imageControl.openFile(selectedItem);
                return;
            case 4:
                this.imageControl.play.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }
}
