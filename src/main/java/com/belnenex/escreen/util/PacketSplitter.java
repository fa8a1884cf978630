/*
 * Cuts a byte array into numbered packets with a big-endian header and passes each one to the
 * sink. All packets of one frame are built in the same caller-supplied buffer.
 */
package com.belnenex.escreen.util;

import java.io.ByteArrayOutputStream;

public class PacketSplitter {
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private boolean enabled = true;
	private PacketSink sink;

	/**
	 * Stores value big-endian in four bytes from offset; 0x01020304 becomes 01 02 03 04.
	 */
	public static void writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) ((value >> 24) & 0xFF);
		buffer[offset++] = (byte) ((value >> 16) & 0xFF);
		buffer[offset++] = (byte) ((value >> 8) & 0xFF);
		buffer[offset++] = (byte) ((value >> 0) & 0xFF);
	}
	/**
	 * Same big-endian layout for a long, over eight bytes.
	 */
	public static void writeLong(byte[] buffer, int offset, long l) {
		buffer[offset++] = (byte) ((l >> 56) & 0xFF);
		buffer[offset++] = (byte) ((l >> 48) & 0xFF);
		buffer[offset++] = (byte) ((l >> 40) & 0xFF);
		buffer[offset++] = (byte) ((l >> 32) & 0xFF);
		buffer[offset++] = (byte) ((l >> 24) & 0xFF);
		buffer[offset++] = (byte) ((l >> 16) & 0xFF);
		buffer[offset++] = (byte) ((l >> 8) & 0xFF);
		buffer[offset++] = (byte) ((l >> 0) & 0xFF);
	}
	// splits data into packets of at most 1400 bytes, each behind a 44 byte header
	public void splitAndSend(int type, long timestamp, long seq, int rotation,
			byte[] buf, byte[] data) {
		int offset = 0;
		int length = data.length;

		// Example: 3000 bytes gives 2 full packets and 200 left over, so packetCount is 3. The
		// last index is 2, the 200 bytes form packet 2, and 2800 bytes would give exactly 2
		// packets. Empty data sends nothing.
		int packetCount = length / 1400;
		int lastPayloadSize = data.length % 1400;
		

		if (lastPayloadSize > 0) {
			packetCount += 1;
		}
		for (int i = 0; i < length / 1400; i++) {
			// Header layout: 0 the constant 1, 4 type, 8 seq, 16 total length, 20 packet index, 24
			// last index, 28 timestamp, 36 payload size, 40 rotation.
			writeInt(buf, 0, 1);
			writeInt(buf, 4, type);
			writeLong(buf, 8, seq);
			writeInt(buf, 16, length);
			writeInt(buf, 20, i);
			writeInt(buf, 24, packetCount - 1);
			writeLong(buf, 28, timestamp);
			writeInt(buf, 36, 1400);
			writeInt(buf, 40, rotation);

			// buf must hold at least 1444 bytes, the 44-byte header plus a full payload.
			System.arraycopy(data, offset, buf, 44, 1400);
			offset += 1400;
			if(sink!=null){
				// The same buf is reused for the next packet, so the sink must finish with it or
				// copy it before returning.
				sink.onPacket(buf);
			}
		}
		if (lastPayloadSize > 0) {
			writeInt(buf, 0, 1);
			writeInt(buf, 4, type);
			writeLong(buf, 8, seq);
			writeInt(buf, 16, length);
			writeInt(buf, 20, packetCount - 1);
			writeInt(buf, 24, packetCount - 1);
			writeLong(buf, 28, timestamp);
			writeInt(buf, 36, lastPayloadSize);
			writeInt(buf, 40, rotation);

			System.arraycopy(data, offset, buf, 44, lastPayloadSize);
			offset += lastPayloadSize;
			if(sink!=null){
				// The whole buf is passed on. Bytes after 44 + lastPayloadSize may be left over from
				// the previous packet, and the payload size field says how many are valid.
				sink.onPacket(buf);	
			}
		}
	}
	/**
	 * With no sink set, packets are still built but go nowhere.
	 */
	public void setSink(PacketSink sink){
		this.sink = sink;
	}
	
}
