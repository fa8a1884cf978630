/*
 * Inflates the remote layout in a bare activity and drives the Panel with touches on its handle,
 * recording the open and close callbacks. On ACTION_DOWN, touch stores the down time and the
 * handle's centre, and later events of the same gesture reuse them. After every event, a 20 ms
 * looper idle lets layout and animation steps run before the next event.
 */
package com.belnenex.emediaprc.tvremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.emediaprc.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The remote's sliding panel (bottom, 300 ms), opened and closed through its handle. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
	Panel panel;
	View handle;
	final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		activity.setContentView(LayoutInflater.from(activity).inflate(R.layout.remote_main, null));
		// The idle runs the layout pass, so the handle has a size and window position before any
		// touch is computed from them.
		shadowOf(Looper.getMainLooper()).idle();
		panel = (Panel) activity.findViewById(R.id.panel);
		handle = activity.findViewById(R.id.panel_handle);
		panel.setCallback(new PanelCallback() {
			public void onOpen(Panel p) {
				events.add("open");
			}

			public void onClose(Panel p) {
				events.add("close");
			}
		});
	}

	long downTime;
	float x;
	float y;

	/** A touch at the handle's centre, shifted by dy, sent through the window as a finger's would be. */
	void touch(int action, long time, float dy) {
		if (action == MotionEvent.ACTION_DOWN) {
			int[] at = new int[2];
			downTime = SystemClock.uptimeMillis();
			handle.getLocationInWindow(at);
			// Window coordinates are used because events enter at the root view, which routes them
			// to whatever lies under that point.
			x = at[0] + handle.getWidth() / 2f;
			y = at[1] + handle.getHeight() / 2f;
		}
		// Event time is downTime plus the given offset, so the spacing of MOVE events sets the
		// speed the panel measures.
		handle.getRootView().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + time, action, x, y + dy, 0));
		// the content shown on DOWN is laid out before the next event
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	void settle() {
		// One second of looper time outlasts the slide animation, so assertions see the settled
		// state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void tapsOpenAndCloseTheContent() {
		// A tap with no movement toggles the panel. The first tap opens the content, and the
		// second closes it and returns the state to READY.
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_UP, 50, 0);
		settle();
		assertEquals(View.VISIBLE, panel.content.getVisibility());
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_UP, 50, 0);
		settle();
		assertEquals(View.GONE, panel.content.getVisibility());
		assertEquals(PanelState.READY, panel.state);
		assertEquals("[open, close]", events.toString());
	}

	@Test
	public void aShortDragSnapsBackClosed() {
		// A pull of 40% of the content height, released after holding still, must not open the
		// panel; only close is reported.
		float pull = panel.contentHeight * 0.4f;
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		// A negative dy moves the finger up from the handle's centre.
		touch(MotionEvent.ACTION_MOVE, 100, -pull);
		// held still before lifting, so no fling
		touch(MotionEvent.ACTION_MOVE, 900, -pull);
		touch(MotionEvent.ACTION_UP, 1000, -pull);
		settle();
		assertEquals(View.GONE, panel.content.getVisibility());
		assertEquals("[close]", events.toString());
	}
}
