/*
 * Sends remote-control commands as text over the app's socket: each command is a name line,
 * parameter lines and an empty line, all ended by CRLF. Touch coordinates are multiplied by scaleX
 * and scaleY, which map local pixels onto the remote frame size. MOVE events for air mouse,
 * gyroscope and mirror-mode touch share one 55 ms throttle through lastSendTime. Write failures
 * are printed and swallowed, and a missing socket skips the write.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.R;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class RemoteController {
	ContextApp app;
	Context context;

	public RemoteController(ContextApp app) {
		this.app = app;
		this.context = app.getApplicationContext();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private final Vibrator vibrator;
	private long lastSendTime = 0;
	private void vibrate() {
		// The pulse length comes from the dpad_vibrate_time resource, in milliseconds.
		int time = context.getResources().getInteger(R.integer.dpad_vibrate_time);
		vibrator.vibrate(time);
	}

	float scaleX = 1.0f;
	float scaleY = 1.0f;
	/**
	 * Combines a base scale with the frame-to-display ratio. With base 1, frame width 1280 and a
	 * 1080 px display, scaleX becomes about 1.185, so a touch at x 540 is sent as 640. The fetch
	 * thread starts only when a frame dimension is not positive.
	 */
	public void initScale(float scaleX, float scaleY){
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		WindowManager wm;
		if (frameWidth > 0 && frameHeight > 0){
			wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			try {
				DisplayMetrics metric = new DisplayMetrics();
			    wm.getDefaultDisplay().getMetrics(metric);
			    int w = metric.widthPixels;
			    int h = metric.heightPixels;
			    this.scaleX = (this.scaleX * frameWidth) / w;
			    this.scaleY = (this.scaleY * frameHeight) / h;
			    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			new ScreenInfoFetcher(this).start();
		}
	}

	/**
	 * Works like initScale but divides by the given view size, and never fetches frame info.
	 */
	public void setScale(float scaleX, float scaleY, int w, int h){
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaleX = (this.scaleX * frameWidth) / w;
		this.scaleY = (this.scaleY * frameHeight) / h;
	}

	/**
	 * The 500 ms timeout makes read throw once input stops, which ends the loop through the catch;
	 * the timeout stays set on the socket afterwards.
	 */
	void drainInput() {
		if (app.getSocket() != null) {
			byte[] buffer = new byte[1024];
			try {
				// discard pending input until the read times out or the stream ends
				while (true) {
					app.getSocket().setSoTimeout(500);
					if (app.getSocket().getInputStream().read(buffer) < 0) {
						break;
					}
				}
			} catch (IOException e) {
			}
		}
	}

	public void sendKey(int keycode) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				// Keycode 4 is sent as KEYEVENT, then 4, then an empty line, each ended by CRLF.
				String cmd = "KEYEVENT\r\n" + keycode + "\r\n\r\n";
				socket.getOutputStream().write(cmd.getBytes());
				socket.getOutputStream().flush();
			}
			// Vibrates even when there is no socket.
			vibrate();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	 
	public void sendTouch(MotionEvent event) {
		String arr[] = new String[]{"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE","POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        StringBuilder sb = new StringBuilder();
        
        int action = event.getAction();
        int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
        
        if (mirrorMode == 1) {
            // Uses the raw action, so pointer-index bits stay in the value sent.
            sb.append("MIRRORTOUCHEVENT\r\n").append(action);	
		} else {
			sb.append("TOUCHEVENT\r\n").append(action);
		}
	
        if (action == MotionEvent.ACTION_MOVE && mirrorMode == 1){
        	// Only mirror-mode MOVE events are throttled; when one is dropped, the header built
        	// above is simply discarded.
        	if (System.currentTimeMillis() - lastSendTime <= 55){
        		return;
        	}
        	else {
        		lastSendTime = System.currentTimeMillis();
        	}
        }
        sb.append("\r\n");
        sb.append("[");  
        // Two pointers yield [={x0,y0}={x1,y1}], with each coordinate already scaled.
        for (int i=0; i<event.getPointerCount(); i++){
            sb.append("={")
              .append(event.getX(i) * scaleX)
              .append(",")
              .append(event.getY(i) * scaleY)
              .append("}");
        }
        sb.append("]").append("\r\n\r\n");

         try {
			Socket socket = app.getSocket();
			if (socket != null) {
			     socket.getOutputStream().write(sb.toString().getBytes());
			     socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	
	public void sendContent(String str, int type) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				// The bytes come from the platform default charset, which is UTF-8 on Android.
				String cmd = "CONTENT\r\n" + type + "\r\n" + str + "\r\n\r\n";
				socket.getOutputStream().write(cmd.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepts only ASCII digits, checked against the whole string by matches.
	 */
	public boolean isNumeric(String str){
		 Pattern pattern = Pattern.compile("[0-9]*"); 
		 return pattern.matcher(str).matches();   
	}

	/**
	 * Remote frame size used by the scale maths. ScreenInfoFetcher may overwrite it, and retries
	 * counts that fetcher's remaining attempts across runs.
	 */
	int frameWidth = 1280;
	int frameHeight = 720;
	int retries = 3;

	public void sendAirMouse(float x, float y, int action) {
		Socket socket = app.getSocket();
		
		// Shares lastSendTime with the other senders, so a recent throttled move of any kind also
		// suppresses this one.
		if (action == MotionEvent.ACTION_MOVE){
			if (System.currentTimeMillis() - lastSendTime <= 55) {
				return;	
			}
			else {
				lastSendTime = System.currentTimeMillis();
			}
		}
		
		if (socket != null) {
			try {
				String method = "AIRMOUSEEVNET";
				// Example: x 12.5, y 3.0 and action 2 send the name, 12.5, 3.0 and 2 on separate
				// lines, then an empty line.
				String postParam = x + "\r\n" + y + "\r\n" + action + "\r\n";

				StringBuilder sb = new StringBuilder();
				// call method
				sb.append(method);
				// call method end tag \r\n
				sb.append("\r\n");
				// method params
				sb.append(postParam);
				// param end tag \r\n
				sb.append("\r\n");
				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendGyroscope(float x, float y, int action) {
		Socket socket = app.getSocket();
		
		if (action == MotionEvent.ACTION_MOVE){
			if (System.currentTimeMillis() - lastSendTime <= 55) {
				return;	
			}
			else {
				lastSendTime = System.currentTimeMillis();
			}
		}
		if (socket != null) {
			try {
				String method = "GYROSCOPEEVENT";
				String postParam = x + "\r\n" + y + "\r\n" + action + "\r\n";

				StringBuilder sb = new StringBuilder();
				// call method
				sb.append(method);
				// call method end tag \r\n
				sb.append("\r\n");
				// method params
				sb.append(postParam);
				// param end tag \r\n
				sb.append("\r\n");
				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();

			} catch (IOException e) {
				e.printStackTrace();
				
			}
		}
	}
	
	/**
	 * ScreenInfoFetcher uses this as a monitor rather than through lock(), so concurrent fetches
	 * run one at a time.
	 */
	final Lock lock = new ReentrantLock();
	private int mirrorMode = 0;

	public void sendSwitch(int mode) {

		// Set before any write, so mirror mode changes locally even without a socket or after a
		// failed send.
		mirrorMode = mode;
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String method = "SWICHEVENT";
				String postParam = "" + mode;

				StringBuilder sb = new StringBuilder();
				// call method
				sb.append(method);
				// call method end tag \r\n
				sb.append("\r\n");
				// method params
				sb.append(postParam);
				// param end tag \r\n
				sb.append("\r\n");
				// end tag
				sb.append("\r\n");
				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void sendMouseEnable(int enable) {

		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String method = "MOUSEENABLEEVENT";
				String postParam = "" + enable;

				StringBuilder sb = new StringBuilder();
				// call method
				sb.append(method);
				// call method end tag \r\n
				sb.append("\r\n");
				// method params
				sb.append(postParam);
				// param end tag \r\n
				sb.append("\r\n");
				// end tag
				sb.append("\r\n");
				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
