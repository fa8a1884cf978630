/*
 * Builds a SocketReader and a SocketWriter on the same socket and starts both on a thread pool as
 * soon as it is constructed. send hands bytes to the writer's queue, and stop sets the stop flag
 * on both loops.
 */
package com.belnenex.escreen.socket;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.escreen.util.CommandListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 提供Socket连接的读写线程，该类不提供具体数据的交互功能
 * 
 * 
 */
public class SocketConnection {
	/**
	 * Static, so the reader and writer of every connection share one pool, which creates threads
	 * as needed.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	private SocketReader reader;
	private SocketWriter writer;
	
	public SocketConnection(CommandListener listener, ContextApp app){
		reader = new SocketReader(listener,app);
		writer = new SocketWriter(app);
		executor.execute(reader);
		executor.execute(writer);
	}
	
	public void stop(){
		reader.stop();
		writer.stop();
	}
	
	public void send(byte[] data){
		writer.enqueue(data);
	}
}
