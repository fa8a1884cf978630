/*
 * Runs a loop that takes byte arrays from a bounded queue and writes and flushes each one to the
 * socket output stream. enqueue feeds the queue from other threads, and stop ends the loop.
 */
package com.belnenex.escreen.socket;

import com.belnenex.emediaprc.ContextApp;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 把队列中的数据写入Socket的线程
 * 
 */
public class SocketWriter implements Runnable {
	private ContextApp app;
	private BlockingQueue queue;
	private volatile boolean stopped;
	private OutputStream os;
	
	public SocketWriter(ContextApp app){
		this.app = app;
		// Capacity 10, so enqueue blocks once ten arrays are waiting.
		queue = new ArrayBlockingQueue(10);
		try {
			os = app.getSocket().getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stop() {
		stopped = true;
		// The empty array wakes a take that is blocked. The length check in run skips it, and the
		// loop then sees the stop flag.
		queue.offer(new byte[0]);	
		Thread.interrupted();
	}
	
	public void enqueue(byte[] cmd)
	{
		try {
			queue.put(cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		byte[] data;
		while (!stopped) {
			try {
				data = (byte[]) queue.take();
				if(data != null && data.length > 0){
					os.write(data);	
					os.flush();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			} catch (Exception e) {
				
			}
		}
	}
}
