/*
 * Runs a real shell command through ShellHelper under Robolectric and expects all of its arguments
 * back, without echo's trailing newline.
 */
package com.belnenex.escreen.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellHelperTest {
	@Test
	public void runCommandRunsTheWholeCommand() {
		assertEquals("hi there", ShellHelper.runCommand("echo hi there", 1));
	}
}
