/*
 * Feeds AppConfig XML cut off inside device_prefix: update_url, read before the cut, is kept while
 * device_prefix stays EMedia, and a later getInstance with a complete stream returns the same
 * object with the old value.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Plain JUnit: AppConfig is a singleton per class loader, and this class loader has no other user.
 */
public class AppConfigTest {
	@Test
	public void valuesReadBeforeAnErrorAreKeptAndOnlyTheFirstStreamCounts() {
		AppConfig config = AppConfig.getInstance(new ByteArrayInputStream(
				"<config><update_url>http://u/update.xml</update_url><device_prefix>Box".getBytes()));
		assertEquals("http://u/update.xml", config.getUpdateUrl());
		assertEquals("EMedia", config.getDevicePrefix()); // the broken element leaves the default
		AppConfig again = AppConfig.getInstance(new ByteArrayInputStream(
				"<config><update_url>http://other/</update_url></config>".getBytes()));
		assertSame(config, again);
		assertEquals("http://u/update.xml", again.getUpdateUrl());
	}
}
