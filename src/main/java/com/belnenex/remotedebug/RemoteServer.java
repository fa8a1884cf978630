/*
 * IntentService that takes the crash fields from the intent extras and sends them with
 * BugReporter. It tries up to three times and does nothing while the device has no connected
 * network.
 */
package com.belnenex.remotedebug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class RemoteServer extends IntentService{

	public RemoteServer() {
		super(" RemoteDebugServer");
	}
	
	private boolean isNetworkConnected(){
        ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = conn.getActiveNetworkInfo();  
        // A null result means there is no active network.
        if(info == null){  
            return false;  
        }else{  
            return info.isConnected();   
        }  		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without a connection the report is dropped, and nothing retries it later.
		if(!isNetworkConnected()){
			return;
		}
		
		String apkName = intent.getStringExtra("apk_name");
		String versionCode = intent.getStringExtra("version_code");
		String mainPackage = intent.getStringExtra("main_package");
		String deviceMsg = intent.getStringExtra("device_msg");
		String stackTrace = intent.getStringExtra("stack_trace");
		
		boolean sent;
		int count = 0;
		// try up to three times
		do{			
			// Stops at the first success: fail, fail, succeed makes 3 calls, and three failures
			// also end the loop.
			sent = BugReporter.sendReport(apkName, versionCode, mainPackage, deviceMsg, stackTrace);
			count++;
		}while(!sent && count < 3);
	}
}
