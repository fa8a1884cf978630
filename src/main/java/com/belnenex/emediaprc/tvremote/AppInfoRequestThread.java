package com.belnenex.emediaprc.tvremote;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

class AppInfoRequestThread extends Thread{
    final AppsHelperActivity activity;
	Socket s;
	
	AppInfoRequestThread(AppsHelperActivity activity,Socket s){
		this.activity=activity;
		this.s=s;
	}
	
	@Override
	public void run() {
		
		// Runs before the socket check, even when s is null.
		activity.prepareConnection();
		
		if(s!=null){
			try {
				// Allows 3 s for the reply. A failed write is only logged, and receiveAppInfo
				// still runs.
				s.setSoTimeout(3000);
				s.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
				s.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Message 1 reports success; message 2 makes the handler retry or give up.
			if(activity.receiveAppInfo(s)){
				activity.handler.sendEmptyMessage(1);
			}
			else{
				activity.handler.sendEmptyMessage(2);
			}
			
            try {
                s.setSoTimeout(500);
            }catch(SocketException e){
            }
            
    		
		}
		
	}
}
