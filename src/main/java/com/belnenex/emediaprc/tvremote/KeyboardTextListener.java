/*
 * Mirrors edits in a text field to the remote as a type 0 message carrying the length before the
 * edit and the full new text; changing "ab" to "abc" sends "2 abc".
 */
package com.belnenex.emediaprc.tvremote;

import android.text.Editable;
import android.text.TextWatcher;

class KeyboardTextListener implements TextWatcher {
	final KeyboardActivity activity;
	int lastLength;
	
	KeyboardTextListener(KeyboardActivity activity){
		this.activity = activity;
		lastLength = 0;
	}
	
	@Override
	public void afterTextChanged(Editable input) {
		activity.controller.sendContent(""+lastLength+" "+input.toString(),0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		lastLength = s.length();
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
