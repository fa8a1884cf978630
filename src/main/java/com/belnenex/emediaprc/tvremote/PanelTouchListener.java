/*
 * Adjusts raw touches before the gesture detector sees them. When content is hidden at press, the
 * first later event seeds the gesture scroll with a full content size, for example 300 for height
 * 300 at position 1. Each later event is then shifted by the opposite amount. An unhandled release
 * posts the settle animation, and returning false lets the view handle the touch too.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class PanelTouchListener implements View.OnTouchListener {
	final Panel panel;
	int offsetY;
	int offsetX;
	boolean pressed;

	PanelTouchListener(Panel panel) {
		this.panel = panel;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			offsetX = offsetY = 0;
			if (panel.content.getVisibility() == View.GONE) {
				if (panel.orientation == LinearLayout.VERTICAL) {
					offsetY = (panel.position == 0) ? -1 : 1;
				} else {
					offsetX = (panel.position == 2) ? -1 : 1;
				}
			}
			pressed = true;
		} else {
			if (pressed) {
				offsetY *= panel.contentHeight;
				offsetX *= panel.contentWidth;
				panel.gestureListener.setScrollOffset(offsetX, offsetY);
				offsetX = -offsetX;
				offsetY = -offsetY;
				pressed = false;
			}
			event.offsetLocation(offsetX, offsetY);
		}
		if (!panel.gestureDetector.onTouchEvent(event)) {
			if (action == MotionEvent.ACTION_UP) {
				panel.post(panel.animationRunnable);
			}
		}
		return false;
	}
}
