/*
 * One row of the device list, built either from a Wi-Fi scan result or from a name, address, ports
 * and extra text; both forms start with a time-to-live of 10 that callers count down and reset.
 */
package com.belnenex.emediaprc;

import android.net.wifi.ScanResult;

class DeviceEntry {
	final FindDeviceActivity activity;
	DeviceEntry(FindDeviceActivity findDeviceActivity, ScanResult result) {
		activity = findDeviceActivity;
		this.scanResult = result;
        fromScan = true;
        ttl = 10;
	}
	DeviceEntry(FindDeviceActivity findDeviceActivity, String name,
			String ip, String port, String speakerPortText, String extra) {
		activity = findDeviceActivity;
		this.deviceName = name;
		this.deviceIp = ip;
		fromScan = false;
		ttl = 10;
		this.extraInfo = extra;
        // Port text that is not a whole number leaves devicePort at 0; the speaker port below is
        // parsed and defaulted independently.
        try {
        	this.devicePort = Integer.valueOf(port);
        } catch (NumberFormatException ex) {
        	ex.printStackTrace();
        }
        
        try {
        	this.speakerPort = Integer.valueOf(speakerPortText);
        } catch (NumberFormatException ex) {
        	ex.printStackTrace();
        }
	}
	String deviceName;
    String deviceIp;
    int devicePort;
    int speakerPort;
    ScanResult scanResult;
    String extraInfo;
    boolean fromScan;
    
    int ttl;
    
    public void resetTtl() {
    	this.ttl = 10;
    }
    
    public void decrementTtl() {
    	// Tests the value before decrementing: from 0 the count drops to -1, and the next call
    	// brings it back to 0.
    	if (ttl-- < 0) {
    		ttl = 0;
    	}
    }
    
    public int getTtl() {
    	return ttl;
    }
}
