/*
 * Tracks a panel's slide animation: the panel is ANIMATING while it runs and READY afterwards, and
 * a shrinking panel's content is hidden before postProcess runs.
 */
package com.belnenex.emediaprc.tvremote;

import android.view.View;
import android.view.animation.Animation;

class PanelAnimationListener implements Animation.AnimationListener {
	final Panel panel;

	PanelAnimationListener(Panel panel) {
		this.panel = panel;
	}

	public void onAnimationEnd(Animation a) {
		panel.state = PanelState.READY;
		if (panel.isShrinking) {
			panel.content.setVisibility(View.GONE);
		}
		panel.postProcess();
	}

	public void onAnimationRepeat(Animation a) {
	}

	public void onAnimationStart(Animation a) {
		panel.state = PanelState.ANIMATING;
	}
}
