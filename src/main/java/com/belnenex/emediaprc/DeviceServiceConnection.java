/*
 * Bound-service callback that wraps the binder in an HttpServerStub proxy and hands it to the
 * activity as portProvider; a disconnect leaves that field as it was.
 */
package com.belnenex.emediaprc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class DeviceServiceConnection implements ServiceConnection {
	final FindDeviceActivity activity;
	DeviceServiceConnection(FindDeviceActivity findDeviceActivity) {
		activity = findDeviceActivity;
	}
    @Override   
    public void onServiceConnected(ComponentName name, IBinder provider) {   
    	activity.portProvider = HttpServerStub.asInterface(provider);
    }   
    @Override   
    public void onServiceDisconnected(ComponentName name) {
    	
    }   

}
