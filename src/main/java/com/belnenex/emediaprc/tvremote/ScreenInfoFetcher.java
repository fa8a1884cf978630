/*
 * Background thread that asks the remote for its frame size, then folds the frame-to-display ratio
 * into the controller's scale. It holds the controller's lock monitor throughout, so concurrent
 * fetches run one after another. It does nothing when either dimension is already positive.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.net.Socket;

class ScreenInfoFetcher extends Thread{
	final RemoteController controller;

	ScreenInfoFetcher(RemoteController controller){
		this.controller = controller;
	}
	
	@Override
	public void run(){
		WindowManager wm;
		synchronized(controller.lock){
			if(controller.frameWidth>0 || controller.frameHeight>0)
				return;
			wm = (WindowManager) controller.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metric = new DisplayMetrics();
		    wm.getDefaultDisplay().getMetrics(metric);
		    int w = metric.widthPixels;
		    int h = metric.heightPixels;
		    
		    mainLoop:
			while(controller.retries-->0){
				try {
					controller.drainInput();
					Socket socket = controller.app.getSocket();
					if (socket == null) {
						continue;
					} 
					// command
					String cmd = "GETFBINFO\r\n" + 1 + "\r\n\r\n";
					socket.getOutputStream().write(cmd.getBytes());
					socket.getOutputStream().flush();
					byte[] buffer = new byte[64];
					// A reply such as 1920, CRLF, 1080 yields width 1920 and height 1080; a parse
					// failure is printed and the loop retries.
					if(socket.getInputStream().read(buffer)>0){
						String value = new String(buffer);
						String[] vs = value.split("\r\n");
						try {
							if (!controller.isNumeric(vs[0])) {
								continue;
							}
							controller.frameWidth = Integer.parseInt(vs[0]);
							controller.frameHeight = Integer.parseInt(vs[1]);
							break mainLoop;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		    
		    // Falls back to 1280x720 when no size was learned.
		    if(controller.frameWidth==0 || controller.frameHeight==0){
		    	controller.frameWidth = 1280;
		    	controller.frameHeight = 720;
		    }
		    controller.scaleX = (controller.scaleX * controller.frameWidth) / w;
		    controller.scaleY = (controller.scaleY * controller.frameHeight) / h;
		}
    }
}
