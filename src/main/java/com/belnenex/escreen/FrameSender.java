/*
 * Sends each packet from the splitter as a 1450-byte UDP datagram to the service's address on a
 * fixed port, ignoring send errors.
 */
package com.belnenex.escreen;

import com.belnenex.escreen.util.PacketSink;

import java.net.DatagramPacket;

class FrameSender implements PacketSink{
	final ScreenCapService service;
	FrameSender(ScreenCapService owner){
		this.service = owner;
	}
	@Override
	public void onPacket(byte[] data) {
		DatagramPacket packet = new DatagramPacket(data, 1450, service.address, 48689);
		try {
			ScreenCapService.socket.send(packet);
		} catch (Exception e) {
		}

	}

}
