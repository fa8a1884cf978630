/*
 * Handler the device search activity posts to: message 0 publishes the latest devices to the list,
 * and message 3 returns a chosen DeviceEntry to the caller and closes the activity.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class FindDeviceHandler extends Handler {
	final FindDeviceActivity activity;
	FindDeviceHandler(FindDeviceActivity findDeviceActivity) {
		activity = findDeviceActivity;
	}
    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
        case 0:  
            // Replaces the displayed list with the current contents of activity.devices before the
            // adapter is notified.
            activity.deviceList.clear();
            activity.deviceList.addAll(activity.devices);
            activity.deviceAdapter.notifyDataSetChanged();
            String action = activity.getIntent().getAction();
            // A single found device is chosen automatically
            if(action == null || !"com.belnenex.IP_VIEW".equals(action)) {
                if(activity.deviceList.size() == 1 && !FindDeviceActivity.isRunning) {
                    activity.onListItemClick(null, null, 0, 0);
                }
            }
            break;
        case 3:

            DeviceEntry entry = (DeviceEntry) msg.obj;
            // Address, both ports and name travel back as extras on an intent aimed at
            // MainActivity; msg.obj must be a DeviceEntry or the cast fails.
            Intent it=new Intent(activity,MainActivity.class);
            it.putExtra("deviceIp", entry.deviceIp);
            it.putExtra("devicePort", entry.devicePort);
            it.putExtra("deviceName", entry.deviceName);
            it.putExtra("speakerPort", entry.speakerPort);
            activity.setResult(Activity.RESULT_OK, it);

            activity.finish();
            break;
        }
    }
}
