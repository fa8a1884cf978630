/*
 * Broadcasts the stop-screen-capture action from the main activity, swallowing any exception from
 * sending so the calling thread carries on.
 */
package com.belnenex.emediaprc;

import android.content.Intent;

class StopScreenCaptureRunnable implements Runnable {
    final MainActivity activity;

    StopScreenCaptureRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        try {
            Intent intent = new Intent("com.belnenex.emediaprc.STOP_SCREENCAPSERVICE");
            this.activity.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }
}
