/*
 * Per-row cache of a device list item's title and subtitle text views.
 */
package com.belnenex.emediaprc;

import android.widget.TextView;

class DeviceViewHolder {
	final DeviceListAdapter adapter;
	DeviceViewHolder(DeviceListAdapter deviceListAdapter) {
		adapter = deviceListAdapter;
	}
	TextView titleView;
    TextView subtitleView;
}
