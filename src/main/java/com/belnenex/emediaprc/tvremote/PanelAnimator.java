/*
 * Builds and starts the slide that settles a panel after a tap, drag or fling, taking its start
 * and end offsets from the panel's state, position and tracked drag offset. Position 0 on vertical
 * panels and position 2 on horizontal ones slide toward negative offsets; other positions slide
 * toward positive ones. A zero duration skips the animation and finishes the same way the
 * animation listener does.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

class PanelAnimator implements Runnable {
	final Panel panel;

	PanelAnimator(Panel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		int duration;
		int fromXDelta = 0;
		int toXDelta = 0;
		int fromYDelta = 0;
		int toYDelta = 0;
		if (panel.state == PanelState.FLYING) {
			// A fling decides the direction: position 1 with positive velocity gives false XOR
			// true, so the panel shrinks.
			panel.isShrinking = ((panel.position == 0 || panel.position == 2) ^ (panel.velocity > 0));
		}
		if (panel.orientation == LinearLayout.VERTICAL) {
			int height = (panel.position == 0) ? -panel.contentHeight : panel.contentHeight;
			if (!panel.isShrinking) {
				fromYDelta = height;
			} else {
				toYDelta = height;
			}
			if (panel.state == PanelState.TRACKING) {
				// go back to the start position if it is the closer one
				if (Math.abs(panel.trackY - fromYDelta) < Math.abs(panel.trackY
						- toYDelta)) {
					// Example: height 300 at position 1 expands from 300 to 0. A trackY of 200 is
					// nearer 300, so the slide reverses and runs from 200 back to 300.
					panel.isShrinking = !panel.isShrinking;
					toYDelta = fromYDelta;
				}
				fromYDelta = (int) panel.trackY;
			} else if (panel.state == PanelState.FLYING) {
				fromYDelta = (int) panel.trackY;
			}
			if (panel.state == PanelState.FLYING && panel.linearFlying) {
				// A linear fling lasts distance over speed in ms, at least 20; 300 px at 1500 px/s
				// gives 200.
				duration = Math.max((int) (1000.0f * Math.abs((toYDelta - fromYDelta)
						/ panel.velocity)), 20);
			} else {
				// Otherwise the full duration is scaled by the fraction travelled: 100 of 300 px
				// at 750 gives 250 ms.
				duration = panel.duration * Math.abs(toYDelta - fromYDelta) / panel.contentHeight;
			}
		} else {
			int width = (panel.position == 2) ? -panel.contentWidth : panel.contentWidth;
			if (!panel.isShrinking) {
				fromXDelta = width;
			} else {
				toXDelta = width;
			}
			if (panel.state == PanelState.TRACKING) {
				// go back to the start position if it is the closer one
				if (Math.abs(panel.trackX - fromXDelta) < Math.abs(panel.trackX
						- toXDelta)) {
					panel.isShrinking = !panel.isShrinking;
					toXDelta = fromXDelta;
				}
				fromXDelta = (int) panel.trackX;
			} else if (panel.state == PanelState.FLYING) {
				fromXDelta = (int) panel.trackX;
			}
			if (panel.state == PanelState.FLYING && panel.linearFlying) {
				duration = Math.max((int) (1000.0f * Math.abs((toXDelta - fromXDelta)
						/ panel.velocity)), 20);
			} else {
				duration = panel.duration * Math.abs(toXDelta - fromXDelta) / panel.contentWidth;
			}
		}
		// Cleared so the next gesture starts with no drag offset.
		panel.trackX = panel.trackY = 0.0f;

		if (duration == 0) {
			panel.state = PanelState.READY;
			if (panel.isShrinking) {
				panel.content.setVisibility(View.GONE);
			}
			panel.postProcess();
		} else {
			TranslateAnimation a = new TranslateAnimation(fromXDelta, toXDelta,
					fromYDelta, toYDelta);
			a.setDuration(duration);
			a.setAnimationListener(panel.animationListener);
			if (panel.state == PanelState.FLYING && panel.linearFlying) {
				a.setInterpolator(new LinearInterpolator());
			} else if (panel.interpolator != null) {
				a.setInterpolator(panel.interpolator);
			}
			panel.startAnimation(a);
		}
	}

}
