/*
 * WifiStateReceiver calls this after a requested join succeeds and ignores the result.
 */
package com.belnenex.emediaprc;

public interface ConnectionListener {
	public boolean onConnected();
}
