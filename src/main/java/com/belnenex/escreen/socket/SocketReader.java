/*
 * Runs a loop that reads the socket in chunks of up to 1024 bytes and turns them into listener
 * callbacks. It sends 1 when a chunk is exactly "next" and 2 on each read timeout. The loop ends
 * on stop, when the peer closes, or on any other read error.
 */
package com.belnenex.escreen.socket;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.escreen.util.CommandListener;

import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * 从Socket读取命令的线程
 * <p>
 * 当接收到next命令时，回调命令接口
 * 
 */
public class SocketReader implements Runnable{
	private ContextApp app;
	private CommandListener listener;
	private InputStream is;
	private volatile boolean stopped;
	
	public SocketReader(CommandListener listener, ContextApp app){
		this.app = app;
		this.listener = listener;
		try {
			// The 500 ms timeout makes read throw SocketTimeoutException after each half second of
			// silence, which becomes onCommand(2). It also lets the loop see the stop flag.
			app.getSocket().setSoTimeout(500);
			is = app.getSocket().getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stop(){
		this.stopped = true;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		int len;
		String cmd;
		while (!stopped) {
			try {
				len = is.read(buffer);	
				
				if(len > -1){
					cmd = new String(buffer,0,len);
					// The whole chunk must equal "next". Two commands merged into one read, such
					// as "nextnext", match nothing and are dropped.
					if(cmd.equals("next")){  //next command
						listener.onCommand(1);
					}
				} else {
					// the peer closed the connection
					break;
				}
			} catch (SocketTimeoutException ste) {
				// 读取超时，通知listener
				listener.onCommand(2);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
}
