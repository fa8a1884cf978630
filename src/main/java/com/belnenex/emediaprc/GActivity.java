/*
 * Finishes as soon as it is created, so it never shows anything.
 */
package com.belnenex.emediaprc;

import android.app.Activity;
import android.os.Bundle;

public class GActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
