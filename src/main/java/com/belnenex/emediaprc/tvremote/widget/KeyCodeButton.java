/*
 * Reads the key code once in the constructor, 0 when the attribute is missing, and handles its own
 * clicks. Each click sends that code to the box through a RemoteController.
 */
package com.belnenex.emediaprc.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.Styleable;
import com.belnenex.emediaprc.tvremote.RemoteController;

/**
 * An image button that sends its key code (the app:key_code attribute) to the box when clicked.
 */
public class KeyCodeButton extends ImageButton implements View.OnClickListener {
	private final int keyCode;
	private RemoteController controller;

	public KeyCodeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.RemoteButton);
		keyCode = a.getInt(Styleable.RemoteButton_key_code, 0);
		a.recycle();
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The controller is made on the first click from the application context and then reused.
		if (controller == null) {
			controller = new RemoteController((ContextApp) getContext().getApplicationContext());
		}
		controller.sendKey(keyCode);
	}
}
