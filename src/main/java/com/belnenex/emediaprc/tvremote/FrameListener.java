package com.belnenex.emediaprc.tvremote;

import java.io.ByteArrayOutputStream;

public interface FrameListener {
	/**
	 * bytes is the assembler's shared buffer and is reset once this returns. resdiv receives the
	 * frame id.
	 */
	void onFrame(int resdiv, ByteArrayOutputStream bytes, boolean closeinfo, String ip);
}
