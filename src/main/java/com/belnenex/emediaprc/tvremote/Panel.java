/*
 * Lays out a handle and a content view in a LinearLayout and draws the content shifted while it
 * opens or closes. The panel's listeners and animator share the state value, trackX and trackY,
 * and the measured content size. dispatchDraw reads these to offset the drawing. postProcess
 * closes each open or close by swapping the handle drawable and calling the callback.
 */
package com.belnenex.emediaprc.tvremote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.belnenex.emediaprc.R;
import com.belnenex.emediaprc.Styleable;

/**
 * A sliding drawer: a handle (R.id.panel_handle) that opens and closes its content
 * (R.id.panel_content) by tap, drag or fling, toward the side given by app:position.
 */
public class Panel extends LinearLayout {
	PanelState state = PanelState.READY;
	/** 0 top, 1 bottom, 2 left, 3 right. */
	int position;
	/** 1 (VERTICAL) for top and bottom, 0 for left and right. */
	int orientation;
	/**
	 * Animation length from app:animationDuration, 750 when the attribute is missing.
	 */
	int duration;
	boolean linearFlying;
	boolean isShrinking;
	float trackX;
	float trackY;
	float velocity;
	int contentWidth;
	int contentHeight;
	View content;
	private View handle;
	private final Drawable openedHandle;
	private final Drawable closedHandle;
	Interpolator interpolator;
	final PanelGestureListener gestureListener = new PanelGestureListener(this);
	final GestureDetector gestureDetector;
	final Runnable animationRunnable = new PanelAnimator(this);
	final PanelAnimationListener animationListener = new PanelAnimationListener(this);
	private PanelCallback callback;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.Panel);
		duration = a.getInteger(Styleable.Panel_animationDuration, 750);
		position = a.getInteger(Styleable.Panel_position, 1);
		linearFlying = a.getBoolean(Styleable.Panel_linearFlying, false);
		openedHandle = a.getDrawable(Styleable.Panel_openedHandle);
		closedHandle = a.getDrawable(Styleable.Panel_closedHandle);
		a.recycle();
		// Top and bottom panels stack their children vertically; left and right panels stack them
		// horizontally.
		orientation = (position == 0 || position == 1) ? VERTICAL : HORIZONTAL;
		setOrientation(orientation);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	public void setCallback(PanelCallback callback) {
		this.callback = callback;
	}

	/**
	 * Puts the handle on the side the content opens from, and starts closed.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(R.id.panel_handle);
		content = findViewById(R.id.panel_content);
		// Both children are removed and added again, so their order follows position rather than
		// the layout XML. For top (0) and left (2), content comes first and sits before the
		// handle.
		removeView(handle);
		removeView(content);
		if (position == 0 || position == 2) {
			addView(content);
			addView(handle);
		} else {
			addView(handle);
			addView(content);
		}
		if (closedHandle != null) {
			handle.setBackgroundDrawable(closedHandle);
		}
		handle.setOnTouchListener(new PanelTouchListener(this));
		content.setVisibility(GONE);
	}

	/**
	 * The content is measured even while hidden, so its size is known when it starts to open.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (content.getVisibility() == GONE) {
			// measureChild gives the GONE content a size without showing it. When the content is
			// visible, super has already measured it.
			measureChild(content, widthMeasureSpec, heightMeasureSpec);
		}
		contentWidth = content.getMeasuredWidth();
		contentHeight = content.getMeasuredHeight();
	}

	/**
	 * Content just shown for opening is drawn still closed, and a drag or fling draws at its offset.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (state == PanelState.ABOUT_TO_ANIMATE && !isShrinking) {
			// For a bottom panel with content 200 px tall, delta is 200, so the content is drawn
			// 200 px lower, still closed. For a top panel, delta is -200.
			int delta = (orientation == VERTICAL) ? contentHeight : contentWidth;
			if (position == 0 || position == 2) {
				delta = -delta;
			}
			if (orientation == VERTICAL) {
				canvas.translate(0, delta);
			} else {
				canvas.translate(delta, 0);
			}
		}
		if (state == PanelState.TRACKING || state == PanelState.FLYING) {
			canvas.translate(trackX, trackY);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Clamps v into [min, max]; for example, ensureRange(250, 0, 200) gives 200. If min exceeds
	 * max, the result is max.
	 */
	float ensureRange(float v, int min, int max) {
		return Math.min(Math.max(v, min), max);
	}

	/**
	 * Called when an open or close has finished: sets the handle's look and tells the callback.
	 */
	void postProcess() {
		// A missing drawable leaves the handle's current background in place.
		if (isShrinking && closedHandle != null) {
			handle.setBackgroundDrawable(closedHandle);
		} else if (!isShrinking && openedHandle != null) {
			handle.setBackgroundDrawable(openedHandle);
		}
		if (callback != null) {
			if (isShrinking) {
				callback.onClose(this);
			} else {
				callback.onOpen(this);
			}
		}
	}
}
