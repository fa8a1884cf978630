/*
 * Receive loop for the UDP mirror socket. Until the first packet arrives, it resends a connect
 * packet at least 100 ms apart. Packets whose first int is 1 go to the packet receiver, and
 * message 2 is posted to the handler once after the first packet.
 */
package com.belnenex.emediaprc.tvremote;

import android.util.Log;

import java.net.DatagramPacket;

class UdpReceiveRunnable implements Runnable {
	final RemoteMainActivity activity;

	UdpReceiveRunnable(RemoteMainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		boolean received = false;
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		if (activity.udpSocket == null) return;
		// Every datagram is read into this one 1450-byte buffer, which is reused for each receive
		// and handed to the packet receiver.
		byte[] buf = new byte[1450];
		while (!activity.stopped) {
			DatagramPacket pack = new DatagramPacket(buf, buf.length);
			// keep sending every 100 ms until the first packet has arrived
			if (System.currentTimeMillis() - activity.lastConnectTime >= 100 || activity.lastConnectTime == 0) {
				if (received == false)
				{
					activity.sendConnectPacket(activity.udpSocket);
					activity.lastConnectTime = System.currentTimeMillis();
				}
			}
			try {
				// receive blocks; any exception is ignored and the loop runs again.
				activity.udpSocket.receive(pack);

				if (FrameAssembler.readInt(buf, 0) == 1) {
					activity.packetReceiver.onPacket(null, buf);
				} else {
					Log.d("TvMirror", "unkown package");
				}
				// If a message 2 is already pending, received stays false and connect packets keep
				// going out.
				if(!received && !activity.handler.hasMessages(2)) {
					activity.handler.sendEmptyMessage(2);
					received = true;
				}
			} catch (Exception ioe) {
			}
		}
	}
}
