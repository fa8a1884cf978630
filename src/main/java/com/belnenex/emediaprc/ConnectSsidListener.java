/*
 * Dialog button handler that stores a null preference under the first element of the captured
 * list. In the lists built here, that element is the BSSID. Nothing happens when the list is null.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;

import java.util.ArrayList;

class ConnectSsidListener implements DialogInterface.OnClickListener {
  final AutoConnectWifiActivity activity;
  private final ArrayList data;
  
  ConnectSsidListener(AutoConnectWifiActivity activity, ArrayList data) {
    this.activity = activity;
    this.data = data;
  }
  
  @Override
  public void onClick(final DialogInterface dialog, int which) {
    if (data != null) {
      activity.savePreference((String) data.get(0), null);
    }
  }
}
