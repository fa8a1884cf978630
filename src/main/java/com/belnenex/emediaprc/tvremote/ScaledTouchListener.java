/*
 * Adjusts touch events on the mirrored screen before they are sent, when the frame is shown
 * centered instead of stretched.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.MotionEvent;
import android.widget.ImageView;

class ScaledTouchListener implements TouchListener {
	final RemoteMainActivity activity;

	ScaledTouchListener(RemoteMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleTouch(MotionEvent ev) {
		if (activity.frameBitmap == null || activity.frameBitmap.getWidth() <= 0 || activity.frameBitmap.getHeight() <= 0)
			return;
		
		// FIT_XY stretches the frame across the whole view, so no offset is needed.
		if (activity.screenView.getScaleType() == ImageView.ScaleType.FIT_XY) {
			return;
		}
		
		int view_w = activity.screenView.getWidth();
		int view_h = activity.screenView.getHeight();

		// The frame height is scaled to the view width. For example, a 1920x1080 frame in a
		// 1080x1920 view gives 1080*1080/1920 = 607, and an offset of (1920-607)/2 = 656.
		int scaled_h = view_w * activity.frameBitmap.getHeight() / activity.frameBitmap.getWidth();
		int offset_y = (view_h - scaled_h) / 2;

		activity.remoteController.setScale(1.0f, 1.0f, view_w, scaled_h);
		// Shifts every pointer's y so it is measured from the top of the letterboxed image.
		ev.offsetLocation(0, -offset_y);
	}
}
