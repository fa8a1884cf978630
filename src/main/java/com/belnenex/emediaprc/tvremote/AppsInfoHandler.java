/*
 * Handles the results of an app-info request on the main thread: message 1 for success and message
 * 2 for failure.
 */
package com.belnenex.emediaprc.tvremote;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.belnenex.emediaprc.R;

class AppsInfoHandler extends Handler {
    final AppsHelperActivity activity;
	AppsInfoHandler(AppsHelperActivity activity) {
		this.activity=activity;
	}

	@Override
	public void handleMessage(Message msg){
		switch (msg.what) {
			case 1:
				// Success resets the retry count, hides the progress dialog and redraws the list.
				activity.retryCount=0;
				activity.progressDialog.dismiss();
				activity.appsAdapter.notifyDataSetChanged();
				break;
			case 2:
	            activity.retryCount++;
	            // The sixth failure brings retryCount to 6, so the request is resent five times
	            // before the screen closes with a toast.
	            if (activity.retryCount > 5) {  // Retry 5 times
	        		Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.network_unavailable), Toast.LENGTH_LONG).show();
	            	activity.finish();
	            } else {
					activity.requestAppInfo();
	            }
				break;
			default:
				break;
		}
	}
}
