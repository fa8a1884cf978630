/*
 * Positive-button handler for the password prompt. It copies the typed text into activity.password
 * and appends it, the row's Name and the row's Type to the list that already holds the BSSID. It
 * then connects as a secured network and closes the dialog.
 */
package com.belnenex.emediaprc;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

class PasswordConfirmListener implements DialogInterface.OnClickListener {
  final WifiItemClickListener parent;
  private final EditText input;
  private final int position;
  private final ArrayList data;
  
  PasswordConfirmListener(WifiItemClickListener parent, EditText input, int position, ArrayList data) {
    this.parent = parent;
    this.input = input;
    this.position = position;
    this.data = data;
  }
  @Override
  public void onClick(final DialogInterface dialog, int which) {
    Editable password = input.getText();
    parent.adapter.activity.password = password.toString();
    String ssid = ((HashMap) parent.adapter.activity.accessPoints.get(position)).get("Name").toString();
    String type = ((HashMap) parent.adapter.activity.accessPoints.get(position)).get("Type").toString();
    data.add(parent.adapter.activity.password);
    data.add(ssid);
    data.add(type);
    // Type holds a drawable id, so the WEP flag is true only when it equals wifi_wep. Every other
    // secured kind connects with the WEP flag false.
    if (((HashMap) parent.adapter.activity.accessPoints.get(position)).get("Type").equals(R.drawable.wifi_wep)) {
      parent.adapter.activity.connectToAccessPoint(data, false, true);
    } else {
      parent.adapter.activity.connectToAccessPoint(data, false, false);
    }
    dialog.dismiss();
  }
}
