/*
 * Turns gestures on a panel into state changes. A press while READY arms the panel, scrolls track
 * a bounded drag offset, and flings or taps post the panel's animation runnable to settle it.
 * scrollX and scrollY accumulate the drag, and the touch listener may seed them.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class PanelGestureListener implements GestureDetector.OnGestureListener{
	final Panel panel;
	float scrollX;
	float scrollY;
	
	PanelGestureListener(Panel panel){
		this.panel = panel;
	}
	
	public void setScrollOffset(int scrollX, int scrollY) {
		this.scrollX = scrollX;
		 this.scrollY = scrollY;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Zeroed on each press; the touch listener seeds them only afterwards, on the next event.
		scrollX = scrollY = 0;
		if (panel.state == PanelState.READY) {
			panel.state = PanelState.ABOUT_TO_ANIMATE;
			// Visible content means this gesture will close the panel; hidden content is shown
			// first so it can be dragged into view.
			panel.isShrinking = (panel.content.getVisibility() == View.VISIBLE);
			if (!panel.isShrinking) {
				panel.content.setVisibility(View.VISIBLE);
			}
			return true;
		}
		// A press while animating or tracking is refused.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		panel.state = PanelState.FLYING;
		panel.velocity = (panel.orientation == LinearLayout.VERTICAL) ? velocityY : velocityX;
		panel.post(panel.animationRunnable);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		float currentMoveX = 0;
		float currentMoveY = 0;
		panel.state = PanelState.TRACKING;

		if (panel.orientation == LinearLayout.VERTICAL) {
			// distanceY is the step since the last scroll, old minus new, so subtracting it sums
			// the finger's travel.
			scrollY -= distanceY;
			if (panel.position == 0)
				currentMoveY = panel.ensureRange(scrollY, -panel.contentHeight, 0);
			else
				currentMoveY = panel.ensureRange(scrollY, 0, panel.contentHeight);
		} else {
			scrollX -= distanceX;
			if (panel.position == 2)
				currentMoveX = panel.ensureRange(scrollX, -panel.contentWidth, 0);
			else
				currentMoveX = panel.ensureRange(scrollX, 0, panel.contentWidth);
		}
		// Redraws only when the offset has changed.
		if (currentMoveX != panel.trackX || currentMoveY != panel.trackY) {
			panel.trackX = currentMoveX;
			panel.trackY = currentMoveY;
			panel.invalidate();
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		panel.post(panel.animationRunnable);
		return true;
	}

}
