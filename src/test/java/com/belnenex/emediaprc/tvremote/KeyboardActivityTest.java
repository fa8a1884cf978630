/*
 * Types into KeyboardActivity's field while connected to the fake box. It checks that each edit
 * and the Done action send a CONTENT command carrying the whole text, and that Back finishes the
 * activity.
 */
package com.belnenex.emediaprc.tvremote;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {
	@Test
	public void typedAndCommittedTextReachTheBoxAndBackCloses() throws Exception {
		try (AppsHelperActivityTest.Box box = new AppsHelperActivityTest.Box()) {
			box.connect((ContextApp) RuntimeEnvironment.getApplication());
			KeyboardActivity activity = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
			EditText input = (EditText) activity.findViewById(R.id.keyboard_input);

			input.setText("ab");
			// After CONTENT comes a flag, 0 while typing and 1 after Done, then a number and the
			// text. Appending "c" changes that number from 0 to 2.
			box.expect("^CONTENT\r\n0\r\n0 ab\r\n\r\n");
			input.append("c");
			box.expect("^CONTENT\r\n0\r\n2 abc\r\n\r\n");
			input.onEditorAction(EditorInfo.IME_ACTION_DONE);
			box.expect("^CONTENT\r\n1\r\n0 abc\r\n\r\n");

			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(activity.isFinishing());
		}
	}
}
