/*
 * Cuts frames into packets with PacketSplitter, then feeds a chosen subset to FrameAssembler. The
 * listener records each frame it reports with its id, whether it was complete, and its bytes. The
 * index lists passed to send pick which packets arrive, so a gap, or a frame starting before the
 * previous one ends, can be staged without a network.
 */
package com.belnenex.emediaprc.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belnenex.escreen.util.PacketSplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The box's frames, split as PacketSplitter splits them, put back together by FrameAssembler. */
public class FrameAssemblerTest {
	final FrameAssembler assembler = new FrameAssembler();
	final List<String> frames = new ArrayList<String>();
	final List<byte[]> data = new ArrayList<byte[]>();

	public FrameAssemblerTest() {
		assembler.setListener((id, bytes, complete, ip) -> {
			frames.add(id + (complete ? " complete" : " incomplete"));
			data.add(bytes.toByteArray());
		});
	}

	static byte[] frame(int size, int fill) {
		byte[] b = new byte[size];
		Arrays.fill(b, (byte) fill);
		return b;
	}

	/** The frame's packets, each a copy (the splitter reuses its buffer). */
	static List<byte[]> packets(int id, byte[] frame) {
		List<byte[]> out = new ArrayList<byte[]>();
		PacketSplitter splitter = new PacketSplitter();
		splitter.setSink(p -> out.add(p.clone()));
		// With 1450-byte packets carrying up to 1400 frame bytes each, 2000 bytes take two
		// packets, 3000 and 4000 take three, and 5000 take four. The index lists in the tests rely
		// on these counts.
		splitter.splitAndSend(0, 0, 0, id, new byte[1450], frame);
		return out;
	}

	void send(List<byte[]> packets, int... indexes) {
		// A null address is passed, since the listener never reads its ip argument.
		for (int i : indexes) assembler.onPacket(null, packets.get(i));
	}

	@Test
	public void framesInOrderCompleteAtTheirLastFragment() {
		byte[] a = frame(4000, 1), b = frame(2000, 2);
		send(packets(7, a), 0, 1, 2);
		send(packets(8, b), 0, 1);
		assertEquals(Arrays.asList("7 complete", "8 complete"), frames);
		assertArrayEquals(a, data.get(0));
		assertArrayEquals(b, data.get(1));
	}

	@Test
	public void aGapMakesThatFrameIncompleteOnly() {
		List<byte[]> a = packets(1, frame(5000, 1));
		// Packet 1 of frame 1's four is skipped. Frame 1 is reported incomplete when frame 2
		// arrives, and frame 2 is unaffected.
		send(a, 0, 2, 3);
		send(packets(2, frame(3000, 2)), 0, 1, 2);
		assertEquals(Arrays.asList("1 incomplete", "2 complete"), frames);
	}

	@Test
	public void aNewFrameStartingEarlyFlushesTheUnfinishedOne() {
		byte[] b = frame(3000, 2);
		// Only two of frame 1's four packets arrive before frame 2 begins.
		send(packets(1, frame(5000, 1)), 0, 1);
		send(packets(2, b), 0, 1, 2);
		assertEquals(Arrays.asList("1 incomplete", "2 complete"), frames);
		assertArrayEquals(b, data.get(1));
	}
}
