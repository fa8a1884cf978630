/*
 * Receives integer commands; SocketReader sends 1 for "next" and 2 on timeout.
 */
package com.belnenex.escreen.util;

public interface CommandListener {
	public void onCommand(int cmd);
}
