/*
 * SimpleAdapter for the access point list. Besides the default binding, it sets each row's signal
 * icon from the entry's level and encryption and attaches a click listener for that row. Entries
 * are read from activity.accessPoints by position, so that list must stay in step with the data
 * given to the adapter.
 */
package com.belnenex.emediaprc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

class WifiListAdapter extends SimpleAdapter {
  final AutoConnectWifiActivity activity;
  WifiListAdapter(AutoConnectWifiActivity activity, Context context, List data, int resource, String from[], int to[]) {
    super(context, data, resource, from, to);
    this.activity = activity;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // A recycled row view is reused and only inflated when none is offered.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.listitem, null);
    }
    ImageView connect = (ImageView) convertView.findViewById(R.id.connect);
    int level = Integer.parseInt(((HashMap)activity.accessPoints.get(position)).get("level").toString());
    String capabilities = ((HashMap)activity.accessPoints.get(position)).get("capabilites").toString();
    // activity.toSignalLevel maps the raw level to the drawable's image level. The state then
    // picks the encrypted look when capabilities contain WEP or WPA.
    connect.setImageLevel(activity.toSignalLevel(level));
    connect.setImageResource(R.drawable.wifi_signal);
    if (capabilities.contains("WEP") || capabilities.contains("WPA")) {
      connect.setImageState(AutoConnectWifiActivity.STATE_ENCRYPTED_ATTRS, true);
    } else {
      connect.setImageState(AutoConnectWifiActivity.EMPTY_STATE, true);
    }
    // A new listener is attached on each bind, so a recycled view always acts on the position it
    // now shows.
    convertView.setOnClickListener(new WifiItemClickListener(this, position));
    return super.getView(position, convertView, parent);
  }
}
