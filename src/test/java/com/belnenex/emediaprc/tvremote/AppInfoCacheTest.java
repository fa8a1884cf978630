/*
 * Builds app lists in the box's byte format and checks three things about AppInfoCache: it accepts
 * a buffer only when the header equals the buffer's length, it reads every field of each entry,
 * and it keeps the entries that come before a truncated or oversized one. le and entry encode the
 * fields. list writes a placeholder header and patches it once the total size is known. parsed
 * rewrites the header of a copy, so a test can vary only the declared length while the bytes stay
 * the same.
 */
package com.belnenex.emediaprc.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The box's app list format: little-endian total length, then five length-prefixed fields per app. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoCacheTest {
	/**
	 * Writes the lowest byte first, so 0x01020304 becomes 04 03 02 01. The parser must read the
	 * bytes back in that order for the type assertion to hold.
	 */
	static byte[] le(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	static byte[] entry(String label, String pkg, String cls, int type, byte[] icon) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every field, the 4-byte type included, gets its own length word, so an entry is five
		// words plus the field bytes. For example, "A", "a", "A", a type and a 10-byte icon take
		// 20 + 1 + 1 + 1 + 4 + 10 = 37 bytes.
		for (byte[] f : new byte[][] {label.getBytes(), pkg.getBytes(), cls.getBytes(), le(type), icon}) {
			out.writeBytes(le(f.length));
			out.writeBytes(f);
		}
		return out.toByteArray();
	}

	/** The list with its header holding its own total length. */
	static byte[] list(byte[]... entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Four zero bytes reserve the header, whose value is only known after every entry is
		// written.
		out.writeBytes(new byte[4]);
		for (byte[] e : entries) {
			out.writeBytes(e);
		}
		byte[] buf = out.toByteArray();
		// The header counts itself, so two 37-byte entries give 4 + 74 = 78.
		System.arraycopy(le(buf.length), 0, buf, 0, 4);
		return buf;
	}

	private static AppInfo at(AppInfoCache cache, int i) {
		return (AppInfo) cache.entries.get(i);
	}

	@Test
	public void completeListParsesEveryField() {
		AppInfoCache cache = new AppInfoCache();
		// The second entry's type uses all four bytes, and its 300-byte icon needs a length larger
		// than one byte can hold, so both the byte order and the full length word are exercised.
		byte[] buf = list(entry("Movies", "com.box.movies", "com.box.movies.Main", 0, new byte[] {1, 2, 3}),
				entry("Settings", "com.box.settings", "S", 0x01020304, new byte[300]));
		assertTrue(cache.isComplete(buf));
		// One trailing extra byte makes the header disagree with the buffer length. A three-byte
		// buffer cannot hold a header at all.
		assertFalse(cache.isComplete(Arrays.copyOf(buf, buf.length + 1)));
		assertFalse(cache.isComplete(new byte[] {3, 0, 0}));

		cache.parseEntries(buf);
		assertEquals(2, cache.entries.size());
		assertEquals("Movies", at(cache, 0).label);
		assertEquals("com.box.movies", at(cache, 0).packageName);
		assertEquals("com.box.movies.Main", at(cache, 0).className);
		assertArrayEquals(new byte[] {1, 2, 3}, at(cache, 0).icon);
		assertEquals(0x01020304, at(cache, 1).type);
	}

	/** Parses buf with its header set to the given length; returns the number of entries kept. */
	private static int parsed(byte[] buf, int header) {
		// Cloning keeps the caller's buffer unchanged, so one list can be parsed under several
		// headers.
		buf = buf.clone();
		System.arraycopy(le(header), 0, buf, 0, 4);
		AppInfoCache cache = new AppInfoCache();
		cache.parseEntries(buf);
		return cache.entries.size();
	}

	@Test
	public void truncatedEntryIsDroppedAndEarlierOnesKept() {
		byte[] full = list(entry("A", "a", "A", 0, new byte[10]), entry("B", "b", "B", 1, new byte[10]));
		// Cut inside the second entry's icon, inside its length field; an icon length near 2^31.
		byte[] huge = list(entry("A", "a", "A", 0, new byte[10]), entry("B", "b", "B", 1, new byte[0]));
		// The empty icon leaves its length word as the last four bytes. Setting that word to
		// MAX_VALUE - 2 declares an icon far past the end, and any offset above 2 plus that length
		// goes past Integer.MAX_VALUE.
		System.arraycopy(le(Integer.MAX_VALUE - 2), 0, huge, huge.length - 4, 4);
		// The last 14 bytes are B's icon length word and its 10-byte icon. Cutting 3 bytes ends
		// inside the icon, and cutting 12 ends inside the length word. Each header is set to the
		// cut length, so only the truncation differs between cases.
		assertEquals(1, parsed(Arrays.copyOf(full, full.length - 3), full.length - 3));
		assertEquals(1, parsed(Arrays.copyOf(full, full.length - 12), full.length - 12));
		assertEquals(1, parsed(huge, huge.length));
	}

	@Test
	public void declaredLengthIsClampedToTheBuffer() {
		byte[] one = entry("A", "a", "A", 0, new byte[4]);
		byte[] buf = list(one, entry("B", "b", "B", 0, new byte[4]));
		// A header 1000 bytes past the real end still yields both entries.
		assertEquals(2, parsed(buf, buf.length + 1000));
		// A header ending right after the first entry (4 + its length) keeps only that entry, even
		// though the second is in the buffer.
		assertEquals(1, parsed(buf, 4 + one.length));
		// A two-byte buffer, too short for the header, must parse without throwing; returning
		// normally is the whole check.
		new AppInfoCache().parseEntries(new byte[] {9, 0});
	}
}
