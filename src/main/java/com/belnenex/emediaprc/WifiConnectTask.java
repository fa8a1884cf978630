/*
 * Background task that shows a progress dialog, waits for one joinEnded signal from the activity's
 * connection flow, and decides whether to keep the activity. onPreExecute clears joinEnded and
 * supplicantFailed and marks scanning. waitForConnection spends the signal and runs discovery only
 * when no supplicant error was flagged. finishWait closes the dialog and finishes the activity
 * with RESULT_FIRST_USER unless a device was reached.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Waits up to 60 s for joinEnded, then runs device discovery unless the attempt was
 * marked failed.
 */
public class WifiConnectTask extends AsyncTask {

  final AutoConnectWifiActivity activity;

  public WifiConnectTask(AutoConnectWifiActivity activity) {
    this.activity = activity;
  }

  ProgressDialog dialog;
  private boolean connected = false;

  protected String waitForConnection(String... params) {
    long waitTime = 60000;
    long startTime = System.currentTimeMillis();
    // If stopRequested is set or 60000 ms pass, the loop ends with connected still false.
    while (System.currentTimeMillis() - startTime < waitTime && !activity.stopRequested) {
      if (activity.joinEnded != true) continue;
      activity.joinEnded = false;
      // SupplicantStateReceiver sets supplicantFailed on a supplicant error; discovery is skipped then.
      if (!activity.supplicantFailed) {
        connected = activity.discoverDevice();
      }
      break;
    }
    return "";
  }

  public void finishWait(String result) {
    try {
      dialog.dismiss();
      dialog = null;
      activity.scanning = false;
      // There are three outcomes. Connected without a failure keeps the activity open. A failure
      // finishes without a toast, since the receiver already showed one. No device and no failure
      // shows nodevices, then finishes.
      if (!connected || activity.supplicantFailed) {
        if (!connected && !activity.supplicantFailed) {
          Toast.makeText(
              activity.getApplicationContext(),
              activity.getResources().getString(R.string.nodevices),
              Toast.LENGTH_LONG).show();
        }
        activity.setResult(Activity.RESULT_FIRST_USER);
        activity.finish();
      }
    } catch (Exception e) {}
  }

  @Override
  protected Object doInBackground(Object... params) {
    return waitForConnection();
  }

  @Override
  public void onPostExecute(Object result) {
    finishWait((String) result);
  }

  @Override
  protected void onPreExecute() {
    dialog = new ProgressDialog(activity);
    dialog.setTitle(activity.connectingText);
    dialog.setMessage(activity.pleaseWaitText);
    dialog.setCancelable(true);
    dialog.setIndeterminate(true);

    // Resetting these first means only a signal raised during this attempt can end the wait.
    activity.joinEnded = false;
    activity.scanning = true;
    connected = false;
    activity.supplicantFailed = false;
    try {
      dialog.show();
    } catch (Exception e){}
  }

}
