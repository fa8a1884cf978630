/*
 * Checks that PacketSplitter cuts data into packets that are each a 44-byte big-endian header
 * followed by at most 1400 payload bytes. Each packet is captured through the sink, and its header
 * is read back at fixed offsets. The split helper also rebuilds the data from the payloads, so
 * every test checks that nothing is lost.
 */
package com.belnenex.escreen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PacketSplitterTest {
	/**
	 * split returns this same list, so a second split in one test adds to it unless the list is
	 * cleared first.
	 */
	final List<byte[]> packets = new ArrayList<byte[]>();

	private List<byte[]> split(int length) {
		PacketSplitter splitter = new PacketSplitter();
		// Stores a copy, so a kept packet does not change if the array handed to the sink is
		// reused.
		splitter.setSink(data -> packets.add(data.clone()));
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// Neighbouring bytes differ, so a part copied to the wrong offset fails the
			// comparison.
			data[i] = (byte) (i * 7);
		}
		// The test below finds these arguments in every header: 520516 at offset 4, 9 as the long
		// at 8, 0x0102030405060708 at 28 and 270 at 40.
		splitter.splitAndSend(520516, 0x0102030405060708L, 9, 270, new byte[1450], data);
		// Joining the payloads gives the data back.
		byte[] joined = new byte[length];
		for (byte[] p : packets) {
			ByteBuffer h = ByteBuffer.wrap(p);
			// Offset 20 holds the part index and 36 the payload size, so part i lands at i * 1400;
			// for 3000 bytes, part 2 copies 200 bytes to 2800.
			System.arraycopy(p, 44, joined, h.getInt(20) * 1400, h.getInt(36));
		}
		assertArrayEquals(data, joined);
		return packets;
	}

	@Test
	public void splitsIntoPacketsOf1400BehindTheHeader() {
		List<byte[]> p = split(3000);
		assertEquals(3, p.size());
		int[] sizes = { 1400, 1400, 200 };
		for (int i = 0; i < 3; i++) {
			ByteBuffer h = ByteBuffer.wrap(p.get(i));
			assertEquals(1, h.getInt(0));
			assertEquals(520516, h.getInt(4));
			assertEquals(9, h.getLong(8));
			assertEquals(3000, h.getInt(16));
			assertEquals(i, h.getInt(20));
			// Offset 24 holds the index of the last part, here 3 parts minus 1.
			assertEquals(2, h.getInt(24));
			assertEquals(0x0102030405060708L, h.getLong(28));
			assertEquals(sizes[i], h.getInt(36));
			assertEquals(270, h.getInt(40));
		}
	}

	@Test
	public void exactMultipleHasNoShortPacketAndEmptyDataNone() {
		// 2800 bytes is exactly two full parts, so the last index is 1, no 0-byte part follows,
		// and empty data sends nothing at all.
		List<byte[]> p = split(2800);
		assertEquals(2, p.size());
		assertEquals(1, ByteBuffer.wrap(p.get(1)).getInt(20));
		assertEquals(1, ByteBuffer.wrap(p.get(1)).getInt(24));
		assertEquals(1400, ByteBuffer.wrap(p.get(1)).getInt(36));
		packets.clear();
		assertEquals(0, split(0).size());
		packets.clear();
		p = split(10);
		assertEquals(1, p.size());
		assertEquals(0, ByteBuffer.wrap(p.get(0)).getInt(24));
		assertEquals(10, ByteBuffer.wrap(p.get(0)).getInt(36));
	}
}
