/*
 * Declares one callback, onClose, with no arguments or result.
 */
package com.belnenex.escreen.util;

public interface Closeable {
	void onClose();
}
