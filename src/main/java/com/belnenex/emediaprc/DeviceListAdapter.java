/*
 * Adapter that shows DeviceEntry objects as two-line rows; it keeps the list it was given rather
 * than a copy, so whoever owns that list changes it and then calls notifyDataSetChanged.
 */
package com.belnenex.emediaprc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class DeviceListAdapter extends BaseAdapter {
	final FindDeviceActivity activity;
    private List devices;

    private LayoutInflater inflater;
    DeviceListAdapter(FindDeviceActivity findDeviceActivity, List deviceList) {
    	activity = findDeviceActivity;
        devices = deviceList;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot, not the device, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        // A row is inflated only when no recycled view is offered; its two TextViews are cached in
        // a DeviceViewHolder stored as the view's tag, so recycled rows skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.box_item, null);
            holder = new DeviceViewHolder(this);
            holder.titleView = (TextView) convertView.findViewById(R.id.text1);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }
        
        DeviceEntry entry = (DeviceEntry) devices.get(position);
        // Scan-based entries show the network SSID over its BSSID; entries built from explicit
        // fields show the device name over its IP address.
        if (entry.fromScan) {
            holder.titleView.setText(entry.scanResult.SSID);
            holder.subtitleView.setText(entry.scanResult.BSSID);
        } else {
            holder.titleView.setText(entry.deviceName);
            holder.subtitleView.setText(entry.deviceIp);
        }
        return convertView;
    }
}
