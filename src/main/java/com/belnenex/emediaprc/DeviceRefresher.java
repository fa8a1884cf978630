/*
 * Connection callback that runs searchFirstDevice while holding the activity's lock, so it never
 * overlaps a scan by DeviceScanTask; always returns false.
 */
package com.belnenex.emediaprc;

class DeviceRefresher implements ConnectionListener {
	final FindDeviceActivity activity;
	DeviceRefresher(FindDeviceActivity findDeviceActivity) {
		activity = findDeviceActivity;
	}
    @Override
    public boolean onConnected() {
        synchronized (activity.lock) {
            activity.searchFirstDevice();
            return false;
        }
    }
}
