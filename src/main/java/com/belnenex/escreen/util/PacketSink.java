/*
 * Receives each packet buffer built by PacketSplitter, header and payload together.
 */
package com.belnenex.escreen.util;

public interface PacketSink {
	void onPacket(byte[] data);
}
