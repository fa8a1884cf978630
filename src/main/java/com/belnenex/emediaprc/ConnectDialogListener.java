/*
 * Dialog button handler that starts a connection using the access point list captured at
 * construction. It passes the open and WEP flags through to
 * AutoConnectWifiActivity.connectToAccessPoint.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;

import java.util.ArrayList;

class ConnectDialogListener implements DialogInterface.OnClickListener {
  final AutoConnectWifiActivity activity;
  private final ArrayList data;
  private final boolean isOpen;
  private final boolean isWep;
  
  ConnectDialogListener(AutoConnectWifiActivity activity, ArrayList data,
      boolean isOpen, boolean isWep) {
    this.activity = activity;
    this.data = data;
    this.isOpen = isOpen;
    this.isWep = isWep;
  }
  
  @Override
  public void onClick(final DialogInterface dialog, int which) {
    // With a null list there is nothing to connect to, so the click does nothing.
    if (data != null) {
      activity.connectToAccessPoint(data, isOpen, isWep);
    }
  }
}
