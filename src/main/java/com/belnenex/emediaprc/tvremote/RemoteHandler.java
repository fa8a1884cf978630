/*
 * Runs UI and timer work for the main activity on its looper, chosen by message code. Code 0 shows
 * the latest frame bitmap, code 1 takes a sample each second, and code 2 passes the pending socket
 * to the activity. Codes 1 and 2 reschedule themselves, so one send starts a loop.
 */
package com.belnenex.emediaprc.tvremote;

import android.os.Handler;
import android.os.Message;

class RemoteHandler extends Handler{
    final RemoteMainActivity activity;
	
	RemoteHandler(RemoteMainActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what){
		case 0:
			if(this.activity.screenView!=null && this.activity.frameBitmap!=null){
				this.activity.screenView.setImageBitmap(this.activity.frameBitmap); 
			}
			break;
			
		case 1:
			RemoteMainActivity.periodicSample = RemoteMainActivity.takeSample();
			sendMessageDelayed(obtainMessage(1),1000);
			break;
			
		case 2: 
			if (this.activity.pendingSocket != null){
				activity.handlePending(this.activity.pendingSocket);
				this.activity.lastHandledTime = System.currentTimeMillis();
			}
			// Polls every 100 ms, even when nothing is pending. pendingSocket is not cleared here.
			sendMessageDelayed(obtainMessage(2), 100);
			break;
	
		default:
			break;
		}
	}
}
