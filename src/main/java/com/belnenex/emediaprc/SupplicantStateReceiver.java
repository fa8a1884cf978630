/*
 * Receives supplicant broadcasts while a network is being joined. A state change that carries an
 * error extra shows a failure toast and removes the network the activity added. It then stores a
 * null preference for the current BSSID and raises supplicantFailed and joinEnded for the waiting
 * task. A connection change while Wi-Fi is not connected pushes wifiConfig again and re-enables
 * it.
 */
package com.belnenex.emediaprc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

class SupplicantStateReceiver extends BroadcastReceiver {
  final AutoConnectWifiActivity activity;
  SupplicantStateReceiver(AutoConnectWifiActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Queried for every broadcast, but its state is used only in the connection-change branch.
    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    boolean supplicantStateIsFailed = false;
    String action = intent.getAction();
    NetworkInfo.State state = mWifi.getState();
    if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
      // Only the state-changed action can flag a failure. The error extra being present is enough,
      // whatever its value.
      supplicantStateIsFailed = intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
    }
    if (supplicantStateIsFailed) {
      Toast.makeText(this.activity.getApplicationContext(), this.activity.connectFailedText, Toast.LENGTH_SHORT).show();
      this.activity.wifiManager.removeNetwork(this.activity.networkId);
      WifiInfo wifiinfo = this.activity.wifiManager.getConnectionInfo();
      if (wifiinfo.getBSSID() != null) {
        this.activity.savePreference(wifiinfo.getBSSID(), null);
      }
      // supplicantFailed first: the waiting task reads it as soon as it sees joinEnded.
      this.activity.supplicantFailed = true;
      this.activity.joinEnded = true;
    }
    if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
      // Not connected yet: re-apply the configuration and retry
      if (NetworkInfo.State.CONNECTED != state) {
       // updateNetwork returns the id of the updated configuration, which enableNetwork then uses,
       // passing true.
       int mNetworkId = this.activity.wifiManager.updateNetwork(this.activity.wifiConfig);
       this.activity.wifiManager.enableNetwork(mNetworkId, true);
      }
    }
  }
}
