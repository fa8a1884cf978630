/*
 * Startup step for the main activity. It opens the starting directory, then compares the saved
 * SSID with the current one. Depending on that and on the stored config flag, it either applies
 * the stored device configuration and schedules a refresh or asks the handler to look for a
 * device.
 */
package com.belnenex.emediaprc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

class InitRunnable implements Runnable {
    final MainActivity activity;

    InitRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        File startDir = new File(this.activity.defaultPath);
        // On models whose name contains "9300", the application's current file, if set, picks the
        // start: its folder for a file, or itself for a directory.
        if (Build.MODEL != null && Build.MODEL.contains("9300") && this.activity.app.getFile() != null) {
            if (this.activity.app.getFile().isFile()) {
                startDir = this.activity.app.getFile().getParentFile();
            } else if (this.activity.app.getFile().isDirectory()) {
                startDir = this.activity.app.getFile();
            }
        }
        this.activity.navigateTo(startDir);
        SharedPreferences prefs = this.activity.getPreferences(Context.MODE_PRIVATE);
        String connectedSsid = prefs.getString("device_network_ssid", "");
        String currentSsid = this.activity.getCurrentSsid();
        // A network different from the saved one, or no saved config, both lead to message 0, the
        // device lookup.
        if (!connectedSsid.equalsIgnoreCase(currentSsid)) {
            this.activity.handler.sendEmptyMessage(0);
        } else if (prefs.getBoolean("device_config", false)) {
            this.activity.applyConfig(prefs);
            // Refresh, message 7, runs one second after the config is applied.
            this.activity.handler.sendEmptyMessageDelayed(7, 1000);
        } else {
            this.activity.handler.sendEmptyMessage(0);
        }
    }
}
