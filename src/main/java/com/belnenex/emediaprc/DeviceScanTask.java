/*
 * Background loop that, once per second until the activity's finished flag is set, runs
 * scanDevices whenever searching is on, holding the activity's lock for each scan.
 */
package com.belnenex.emediaprc;

class DeviceScanTask implements Runnable {
	final FindDeviceActivity activity;
	DeviceScanTask(FindDeviceActivity findDeviceActivity) {
		activity = findDeviceActivity;
	}
    @Override
    public void run() {
        while (!activity.finished) {
            if (activity.searching) {
                synchronized (activity.lock) {
                    activity.scanDevices();
                }
            }
            try {
                Thread.sleep(1000l);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
