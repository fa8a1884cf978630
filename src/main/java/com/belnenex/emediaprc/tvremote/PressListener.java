package com.belnenex.emediaprc.tvremote;

/**
 * Callbacks for the start and the end of a press.
 */
interface PressListener {
	void onPress();
	void onRelease();
}
