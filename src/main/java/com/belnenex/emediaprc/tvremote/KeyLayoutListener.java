/*
 * Before each draw, places the nine remote keys inside keyPanel by hand. Each key's left, top,
 * right and bottom edges are fixed fractions of the panel's measured width and height, so the
 * layout scales with any panel size.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.belnenex.emediaprc.R;
import com.belnenex.emediaprc.tvremote.widget.KeyCodeButton;

class KeyLayoutListener implements ViewTreeObserver.OnPreDrawListener {
    final RemoteMainActivity activity;
	KeyLayoutListener(RemoteMainActivity activity) {
		this.activity=activity;
	}

	@Override
	public boolean onPreDraw() {
		// The measured sizes are read again on every call, so the keys follow the panel after it
		// is re-measured.
		int ph = activity.keyPanel.getMeasuredHeight();
		int pw = activity.keyPanel.getMeasuredWidth();
		
		// Each view is cast to KeyCodeButton, so these ids must use that widget in the layout or a
		// ClassCastException is thrown.
		ImageButton back_go = (KeyCodeButton) activity.findViewById(R.id.key_back);
		ImageButton up = (KeyCodeButton) activity.findViewById(R.id.key_up);
		ImageButton home = (KeyCodeButton) activity.findViewById(R.id.key_home);
		ImageButton left = (KeyCodeButton) activity.findViewById(R.id.key_left);
		ImageButton center = (KeyCodeButton) activity.findViewById(R.id.key_ok);
		ImageButton right = (KeyCodeButton) activity.findViewById(R.id.key_right);
		ImageButton volp = (KeyCodeButton) activity.findViewById(R.id.vol_p);
		ImageButton down = (KeyCodeButton) activity.findViewById(R.id.key_down);
		ImageButton volm = (KeyCodeButton) activity.findViewById(R.id.vol_m);
		
		// key bounds as fractions of the panel size
		back_go.layout((int)(pw * 0.047916666f), (int)(ph * 0.03583062f), (int)(pw * 0.36458334f), (int)(ph * 0.33224756f));
		up.layout((int)(pw * 0.39166668f), (int)(ph * 0.1465798f), (int)(pw * 0.60833335f), (int)(ph * 0.34527686f));
		home.layout((int)(pw * 0.64166665f), (int)(ph * 0.03583062f), (int)(pw * 0.95416665f), (int)(ph * 0.33224756f));
		left.layout((int)(pw * 0.15625f), (int)(ph * 0.37459284f), (int)(pw * 0.38125f), (int)(ph * 0.62540716f));
		// Each edge is the fraction times the panel size, cast to int, which truncates: with a
		// 960-pixel-wide panel the OK key's left edge is (int)(960 * 0.4f) = 384.
		center.layout((int)(pw * 0.4f), (int)(ph * 0.36482084f), (int)(pw * 0.59583336f), (int)(ph * 0.6644951f));
		right.layout((int)(pw * 0.6145833f), (int)(ph * 0.37459284f), (int)(pw * 0.85833335f), (int)(ph * 0.62540716f));
		volp.layout((int)(pw * 0.047916666f), (int)(ph * 0.6612378f), (int)(pw * 0.36458334f), (int)(ph * 0.96091205f));
		down.layout((int)(pw * 0.39166668f), (int)(ph * 0.6840391f), (int)(pw * 0.60833335f), (int)(ph * 0.86644953f));
		volm.layout((int)(pw * 0.64166665f), (int)(ph * 0.6612378f), (int)(pw * 0.95416665f), (int)(ph * 0.96091205f));

		// Returning true lets the pending draw go ahead with the new positions.
		return true;
	}
}
