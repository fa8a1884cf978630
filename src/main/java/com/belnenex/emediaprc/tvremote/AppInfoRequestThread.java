/*
 * Runs one app-list request on a background thread. It lets the activity prepare, writes a fixed
 * text request to the socket, and then posts message 1 or 2 to the activity's handler, depending
 * on what receiveAppInfo returns.
 */
package com.belnenex.emediaprc.tvremote;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

class AppInfoRequestThread extends Thread{
    final AppsHelperActivity activity;
	Socket socket;
	
	AppInfoRequestThread(AppsHelperActivity activity,Socket socket){
		this.activity=activity;
		this.socket=socket;
	}
	
	@Override
	public void run() {
		
		// Runs before the socket check, even when socket is null.
		activity.prepareConnection();
		
		if(socket!=null){
			try {
				// The 3-second timeout limits how long the reads inside receiveAppInfo can block;
				// a failed write is only printed, and the receive step still runs.
				socket.setSoTimeout(3000);
				socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(activity.receiveAppInfo(socket)){
				activity.handler.sendEmptyMessage(1);
			}
			else{
				activity.handler.sendEmptyMessage(2);
			}
			
            try {
                socket.setSoTimeout(500);
            }catch(SocketException e){
            }
            
    		
		}
		
	}
}
