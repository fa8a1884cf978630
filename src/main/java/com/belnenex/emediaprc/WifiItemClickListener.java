/*
 * Click handler for one row of the access point list, bound to its position. Rows whose BSSID
 * matches the current connection only get a toast. Otherwise any saved configuration with the same
 * SSID is removed, and open networks connect at once. For secured networks, a password saved under
 * the BSSID goes to showAlreadyConfiguredDialog; if none is saved, the user is prompted and
 * PasswordConfirmListener takes over. The data list always starts with the BSSID, followed by
 * password, SSID and type.
 */
package com.belnenex.emediaprc;

import android.app.AlertDialog;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class WifiItemClickListener implements View.OnClickListener {
  final WifiListAdapter adapter;
  private final int position;
  
  WifiItemClickListener(WifiListAdapter adapter, int position) {
    this.adapter = adapter;
    this.position = position;
  }
  
  @Override
  public void onClick(View view) {
    ArrayList data = new ArrayList();
    // Element 0 is the BSSID. The branches below append password, SSID and type after it.
    data.add(((HashMap) adapter.activity.accessPoints.get(position)).get("BSSID").toString());
    String name = ((HashMap) adapter.activity.accessPoints.get(position)).get("Name").toString();
    WifiConfiguration findwifi = null;
    boolean find = false;
    WifiInfo connectinfo = adapter.activity.wifiManager.getConnectionInfo();
    if (connectinfo != null && connectinfo.getBSSID() != null 
        && connectinfo.getBSSID().equals(((HashMap) adapter.activity.accessPoints.get(position)).get("BSSID").toString())) {
      Toast.makeText(adapter.activity.getApplicationContext(), 
          adapter.activity.getResources().getString(R.string.already_connected_tip), Toast.LENGTH_SHORT).show();
      return;
    }
    List<WifiConfiguration> wificonfigurations = adapter.activity.wifiManager.getConfiguredNetworks();
    // Names are compared, ignoring case, against the quoted form that configured SSIDs carry. When
    // several match, the last one found is used.
    for (WifiConfiguration w : wificonfigurations) {
        if (w.SSID.equalsIgnoreCase("\"" + name + "\"")) {
            find = true;
            findwifi = w;
        }
    }
    // Drop any stored configuration for this SSID before reconnecting
    if (find && findwifi != null) {
      // updateNetwork on the stored configuration gives the id that removeNetwork then takes. That
      // id is also left in activity.networkId.
      adapter.activity.networkId = adapter.activity.wifiManager.updateNetwork(findwifi);
      adapter.activity.wifiManager.removeNetwork(adapter.activity.networkId);
    }
    
    // Type holds the drawable id chosen for the row, so it also marks the security kind.
    if (((HashMap) adapter.activity.accessPoints.get(position)).get("Type").equals(R.drawable.wifi_open)) {
      data.add("open-network");
      data.add(((HashMap) adapter.activity.accessPoints.get(position)).get("Name").toString());
      data.add(((HashMap) adapter.activity.accessPoints.get(position)).get("Type").toString());
      adapter.activity.connectToAccessPoint(data, true, false);
    } else {
      // A saved password under this BSSID skips the prompt and goes to the already-configured
      // dialog with the WEP flag taken from Type.
      if (adapter.activity.getPreference(((HashMap) adapter.activity.accessPoints.get(position)).get("BSSID").toString()) != null) {
        String password = adapter.activity.getPreference(((HashMap) adapter.activity.accessPoints.get(position)).get("BSSID").toString());
        String ssid = ((HashMap) adapter.activity.accessPoints.get(position)).get("Name").toString();
        String type = ((HashMap) adapter.activity.accessPoints.get(position)).get("Type").toString();
        data.add(password);
        data.add(ssid);
        data.add(type);
        if (((HashMap) adapter.activity.accessPoints.get(position)).get("Type").equals(R.drawable.wifi_wep)) {
          adapter.activity.showAlreadyConfiguredDialog(data, false, true);
        } else {
          adapter.activity.showAlreadyConfiguredDialog(data, false, false);
        }
      } else {
        AlertDialog.Builder alert = new AlertDialog.Builder(adapter.activity);
        alert.setTitle(((HashMap) adapter.activity.accessPoints.get(position)).get("Name").toString());
        alert.setMessage(adapter.activity.enterPasswordText);
        final EditText input = new EditText(adapter.activity);
        // Text input with the password variation, so the typed characters are masked.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);
        // data is shared with PasswordConfirmListener, which appends password, SSID and type only
        // when the user confirms.
        alert.setPositiveButton(adapter.activity.connectText, new PasswordConfirmListener(this, input, position, data));
        alert.setNegativeButton(adapter.activity.cancelText, new CancelListener(this));
        alert.show();
      }
    }
  }
}
