/*
 * Polls the viewer's current position about once a second into path, which SlideshowRunnable
 * checks, until finishing is set.
 */
package com.belnenex.emediaprc;

class StatusPollRunnable implements Runnable {
    final ImageControl imageControl;

    StatusPollRunnable(ImageControl imageControl) {
        this.imageControl = imageControl;
    }

    public void run() {
        int failures = 0;
        while (true) {
            if (!this.imageControl.finishing) {
                try {
                    this.imageControl.path = this.imageControl.getCurrentPos();
                    // When paused and the path contains "@", loading is set and the play control
                    // is shown; polling ends here unless playing is set.
                    if (this.imageControl.isPause && this.imageControl.path != null && this.imageControl.path.contains("@")) {
                        this.imageControl.loading = true;
                        this.imageControl.handler.sendEmptyMessage(4);
                        if (!this.imageControl.playing) {
                            return;
                        }
                    }
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    // Failures are counted over the whole run, not in a row, and the sixth one
                    // ends polling; an exception skips the sleep, so the retry comes at once.
                    failures++;
                    if (failures > 5) {
                        return;
                    }
                }
            } else {
                return;
            }
        }
    }
}
