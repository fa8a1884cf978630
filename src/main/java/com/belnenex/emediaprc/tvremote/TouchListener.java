/*
 * Hook that may adjust a touch event in place before it is sent.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.MotionEvent;

interface TouchListener {
	public void handleTouch(MotionEvent ev);
}
