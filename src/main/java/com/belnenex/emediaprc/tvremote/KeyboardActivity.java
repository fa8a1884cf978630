/*
 * Keeps the soft keyboard up on an entry field and routes its input to the box. Text changes go to
 * KeyboardTextListener. The IME action and every key event dispatched to the window go through the
 * KeyboardInputListener interface to KeyboardActionListener. A key it does not consume continues
 * through normal dispatch.
 */
package com.belnenex.emediaprc.tvremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.R;
import com.belnenex.emediaprc.tvremote.widget.KeyboardInputListener;

/**
 * Text input for the box: each edit is sent as CONTENT type 0 by KeyboardTextListener; the
 * committed text (the IME's done action) and the keys go to KeyboardActionListener.
 */
public class KeyboardActivity extends Activity implements TextView.OnEditorActionListener {
	RemoteController controller;
	private KeyboardInputListener inputListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);
		// ALWAYS_VISIBLE raises the keyboard on entry, without a tap on the field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		controller = new RemoteController((ContextApp) getApplication());
		inputListener = new KeyboardActionListener(this);

		EditText input = (EditText) findViewById(R.id.keyboard_input);
		input.addTextChangedListener(new KeyboardTextListener(this));
		input.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A hardware Enter reports both its down and its up: the text is committed once, on down.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		return inputListener.onTextInput(v.getText());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// This runs before the view hierarchy sees the key, so a key the listener consumes never
		// reaches the EditText.
		if (inputListener.onKeyEvent(event.getKeyCode(), event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
