/*
 * Slideshow loop for the image viewer, run off the handler's thread. While playing is set, it
 * sends "play", posts message 2 to advance to the next image, and waits five seconds. It then
 * keeps reopening that image until the polled path confirms it or finishing is set.
 */
package com.belnenex.emediaprc;

import java.io.File;

class SlideshowRunnable implements Runnable {
    final ImageControl imageControl;

    SlideshowRunnable(ImageControl imageControl) {
        this.imageControl = imageControl;
    }

    public void run() {
        while (this.imageControl.playing) {
            // Scaling or a user selection stops the slideshow: message 1 restores the play
            // control, and playing is cleared before returning.
            if (this.imageControl.gallery.scaling || this.imageControl.itemSelected) {
                this.imageControl.handler.sendEmptyMessage(1);
                this.imageControl.playing = false;
                return;
            }
            try {
                this.imageControl.sendCommand("play");
                this.imageControl.handler.sendEmptyMessage(2);
                Thread.sleep(5000);
                // Repeats openFile on the current file every four seconds until finishing is
                // set, or until the polled path contains its name and ends with '$'.
                while (!this.imageControl.finishing) {
                    File file = (File) this.imageControl.adapter.getItem(this.imageControl.position);
                    String name = file.getName();
                    if (this.imageControl.path != null && this.imageControl.path.contains(name) && this.imageControl.path.endsWith("$")) {
                        break;
                    }
                    this.imageControl.openFile(file);
                    Thread.sleep(4000);
                    if (this.imageControl.finishing) {
                        this.imageControl.sendCommand("finish");
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the outer loop continues while playing is still
                // set.
                e.printStackTrace();
            }
        }
    }
}
