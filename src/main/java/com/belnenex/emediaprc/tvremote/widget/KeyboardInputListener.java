/*
 * Lets the keyboard screen hand key events and committed text to one handler. A false return lets
 * normal handling go on.
 */
package com.belnenex.emediaprc.tvremote.widget;

import android.view.KeyEvent;

/**
 * Receives the key events and the committed text of the keyboard screen. Each method returns true
 * when it consumed the input.
 */
public interface KeyboardInputListener {
	boolean onKeyEvent(int keyCode, KeyEvent event);

	boolean onTextInput(CharSequence input);
}
