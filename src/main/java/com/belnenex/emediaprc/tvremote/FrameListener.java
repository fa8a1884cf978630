package com.belnenex.emediaprc.tvremote;

import java.io.ByteArrayOutputStream;

public interface FrameListener {
	/**
	 * bytes is the assembler's shared buffer and is reset once this returns.
	 */
	void onFrame(int frameId, ByteArrayOutputStream bytes, boolean complete, String ip);
}
