/*
 * Forwards keyboard-screen input to the remote: typed text goes out through the controller as a
 * type 1 content message, and releasing Back closes the activity.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.KeyEvent;

import com.belnenex.emediaprc.tvremote.widget.KeyboardInputListener;

class KeyboardActionListener implements KeyboardInputListener {
	final KeyboardActivity activity;
	
	KeyboardActionListener(KeyboardActivity activity){
		this.activity = activity;
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				activity.finish();   
			}
		}
		// Returning false leaves each event unconsumed.
		return false;
	}

	@Override
	public boolean onTextInput(CharSequence input) {
		activity.controller.sendContent("0 "+input.toString(),1);
		return false;
	}
	
}
