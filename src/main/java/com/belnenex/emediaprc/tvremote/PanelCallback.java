/*
 * Two hooks, each given the panel, for opening and for closing.
 */
package com.belnenex.emediaprc.tvremote;

public interface PanelCallback {
	void onOpen(Panel panel);
    void onClose(Panel panel);
}
