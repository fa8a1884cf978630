/*
 * Rebuilds frames from fragmented packets, each a 44-byte big-endian header followed by fragment
 * data; only packets whose first field is 1 are assembled. Fragments are appended to one static
 * buffer that all instances share. When a frame ends, the listener gets that buffer with a
 * completeness flag and the sender address, and the buffer is then reset.
 */
package com.belnenex.emediaprc.tvremote;

import java.io.ByteArrayOutputStream;

public class FrameAssembler {
	private int expectedSeq;
	private int frameLength;
	private int frameId;
	private boolean inSync = true;
	private FrameListener listener;
	private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512000);

	/**
	 * Big-endian: the bytes 00 00 01 02 give 258.
	 */
	public static int readInt(byte[] bytes, int offset) {
		int fourth = (((int) bytes[offset + 3]) & 0x000000FF) << 24 >>> 24;
		int third = (((int) bytes[offset + 2]) & 0x000000FF) << 8 & 0x0000FF00;
		int second = (((int) bytes[offset + 1]) & 0x000000FF) << 24 >>> 8;
		int first = (((int) bytes[offset]) & 0x000000FF) << 24;
		return first | second | third | fourth;
	}
	
	public static long readLong(byte[] bytes, int offset) {
		long l = 0;
		for (int i = offset; i < offset + 8; i++) l = (l << 8) ^ (((long) bytes[i]) & 0xff);
		return l;
	}
	
	public void setListener(FrameListener listener) {
		this.listener = listener;
	}

	public void onPacket(String ip, byte[] content) {
		if (content == null || content.length < 44) {
			return;
		}
		int webroute_id = readInt(content, 0);
		int sid = readInt(content, 4);
		long token = readLong(content, 8);
		int ssrc = readInt(content, 16);
		int seq = readInt(content, 20);
		int total = readInt(content, 24);
		long totalTime = readLong(content, 28);
		int frag_datalen = readInt(content, 36);
		int jpegCurid = readInt(content, 40);
		// A 100-byte packet allows at most 56 fragment bytes.
		if (frag_datalen < 0 || frag_datalen > content.length - 44) {
			return;
		}
		
		boolean complete = false;

		if (webroute_id == 1) {
			// The last fragment of a frame in progress. complete is set only when no gap was seen
			// and the assembled size equals ssrc.
			if (expectedSeq >= 0 && expectedSeq < total && total == seq) {
				expectedSeq = 0;
				buffer.write(content, 44, frag_datalen);
				if (inSync && ssrc == buffer.size()) complete = true;
				if (listener != null) listener.onFrame(frameId, buffer, complete, ip);
				inSync = true;
				buffer.reset();
			} else if (seq == 0 && expectedSeq == 0) {
			    // Fragment 0 starts a frame with expectedSeq still at 0. With total 3, fragments 0
			    // to 3 arrive and fragment 3 flushes.
			    buffer.write(content, 44, frag_datalen);
			} else if (seq > 0 && seq == expectedSeq + 1) {	// next sequence
			    expectedSeq = seq;
			    buffer.write(content, 44, frag_datalen);
			} else if (seq == 0 && expectedSeq > 0) {		// first sequence
				// A new frame began before the last fragment arrived. The old data counts as
				// complete only if it exceeds the previous ssrc by more than 2500 bytes.
				expectedSeq = seq;
				if (inSync && frameLength - buffer.size() < -2500) complete = true;
				if (listener != null) listener.onFrame(frameId, buffer, complete, ip);
				inSync = true;
				buffer.reset();				
			    buffer.write(content, 44, frag_datalen);
			} else {
				// A gap clears inSync, so the next flushed frame reports complete false.
				expectedSeq = seq;
				inSync = false;
			}

		    // These are set after the branches, so a flush reports the previous packet's frameId
		    // and compares against its frameLength.
		    frameLength = ssrc;
		    frameId = jpegCurid;
		}
	}
}
