/*
 * Background task that asks the activity to open its access point, then looks for a network whose
 * SSID contains "EMedia-" and joins it as an open network. doInBackground sleeps 6 s, then scans
 * for up to 20 s. It configures and enables the first match and passes its details to
 * sendControlWifi. It then waits up to 60 s for activity.joinEnded before calling discoverDevice.
 * onPreExecute resets the shared flags and shows a dialog. onPostExecute closes the dialog and
 * finishes the activity with RESULT_FIRST_USER when no device connected.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HotspotScanTask extends AsyncTask {

  final AutoConnectWifiActivity activity;

  public HotspotScanTask(AutoConnectWifiActivity activity) {
    this.activity = activity;
  }

  ProgressDialog dialog;
  /**
   * Written on the background thread. finishScan reads it only after doInBackground has returned.
   */
  private boolean connected = false;

  protected String scanHotspot(String... params) {

    activity.openWifiAp();

    try { Thread.sleep(6000); } catch (Exception e) {}
    boolean found = false;
    long startTime = System.currentTimeMillis();
    // Scan results arrive asynchronously, so getScanResults may still return an older list. The
    // loop repeats until a match is found, 20000 ms pass or stopRequested is set.
    while (System.currentTimeMillis() - startTime < 20000 && !activity.stopRequested) {
      activity.wifiManager.startScan();
      List<ScanResult> results = activity.wifiManager.getScanResults();
      if (results != null) {
        for (Iterator it = results.iterator(); it.hasNext();) {
          ScanResult result = (ScanResult)it.next();
          if (result.SSID.contains("EMedia-")) {
            // The list holds BSSID, the "open-network" password marker and the SSID, the same
            // leading order used by the list views' connect path.
            ArrayList data = new ArrayList();
            data.add(result.BSSID);
            data.add("open-network");
            data.add(result.SSID);
            String bssid = (String) data.get(0);
            activity.password = (String) data.get(1);
            String ssid = (String) data.get(2);
            activity.wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID wrapped in double quotes.
            activity.wifiConfig.SSID = "\"" + ssid + "\"";
            activity.wifiConfig.BSSID = bssid;
            activity.wifiConfig.status = WifiConfiguration.Status.ENABLED;
            activity.wifiConfig.priority = 1;
            activity.wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            activity.wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            activity.wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            activity.wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            // The last argument is 1 when activity.wifiScanStarted is set, otherwise 0.
            activity.sendControlWifi(bssid, activity.password, ssid, 1,
                activity.wifiScanStarted ? 1 : 0);

            activity.wifiManager.setWifiEnabled(true);
            // The id is kept on the activity so SupplicantStateReceiver can remove this network
            // after a supplicant error.
            activity.networkId = activity.wifiManager.addNetwork(activity.wifiConfig);
            activity.wifiManager.enableNetwork(activity.networkId, true);
            found = true;
            break;
          }
        }
      }
      if (found) {
        break;
      }
    }
    // The clock restarts, so the join wait has its own 60000 ms limit.
    startTime = System.currentTimeMillis();
    while(System.currentTimeMillis() - startTime < 60000 && !activity.stopRequested) {
      // Loops until joinEnded is set; resetting it means each signal is used once.
      if (activity.joinEnded != true) continue;
      activity.joinEnded = false;
      connected = activity.discoverDevice();
      break;
    }
    return "";
  }


  public void finishScan(String result) {
    try {
      dialog.dismiss();
      dialog = null;
      activity.scanning = false;
      // On success the activity stays open. Otherwise a nodevices toast is shown and the activity
      // finishes with RESULT_FIRST_USER.
      if (!connected) {
        Toast.makeText(
            activity.getApplicationContext(),
            activity.getResources().getString(R.string.nodevices),
            Toast.LENGTH_LONG).show();
        activity.setResult(Activity.RESULT_FIRST_USER);
        activity.finish();
      }
    } catch (Exception e) {}
  }

  @Override
  protected Object doInBackground(Object... params) {
    return scanHotspot((String[])params);
  }

  @Override
  public void onPostExecute(Object result) {
    finishScan((String) result);
  }

  @Override
  protected void onPreExecute() {
    dialog = new ProgressDialog(activity);
    dialog.setTitle(activity.connectingText);
    dialog.setMessage(activity.getResources().getString(R.string.open_hotspot));
    dialog.setCancelable(true);
    dialog.setIndeterminate(true);

    // Clearing these before the task runs stops a joinEnded or supplicantFailed left from an
    // earlier attempt from deciding this one.
    activity.joinEnded = false;
    activity.scanning = true;
    connected = false;
    activity.supplicantFailed = false;
    try {
      dialog.show();
    } catch (Exception e){}
  }

}
