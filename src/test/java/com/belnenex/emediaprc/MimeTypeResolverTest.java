package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MimeTypeResolverTest {
	@Test
	public void typeComesFromTheFileNamesExtension() {
		assertEquals("audio/mpeg", MimeTypeResolver.getMimeType("/sdcard/Music/Song.MP3"));
		assertEquals("video/mp4", MimeTypeResolver.getMimeType("clip.final.mp4"));
		assertEquals("image/jpeg", MimeTypeResolver.getMimeType("/sdcard/DCIM/a.jpeg"));
	}

	@Test
	public void unknownOrMissingExtensionGivesTheWildcard() {
		assertEquals("*/*", MimeTypeResolver.getMimeType("/sdcard/archive.xyz"));
		// A dot in a folder name doesn't count, and a trailing "." leaves an empty extension.
		assertEquals("*/*", MimeTypeResolver.getMimeType("/sdcard/dir.mp3/README"));
		assertEquals("*/*", MimeTypeResolver.getMimeType("/sdcard/Music/."));
		assertEquals("*/*", MimeTypeResolver.getMimeType(""));
	}
}
