/*
 * Checks that RangeInputStream gives bytes start to end-1 of its source, so (3, 7) gives "3456"
 * and then -1. A start after end throws IllegalArgumentException, and a start past the source's 10
 * bytes throws IOException.
 */
package com.pelvilio.drm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class RangeInputStreamTest {

	@Test
	void givesBytesFromStartToEndExclusiveOnly() throws IOException {
		byte[] data = "0123456789".getBytes("US-ASCII");
		RangeInputStream range = new RangeInputStream(new ByteArrayInputStream(data), 3, 7);
		assertEquals("3456", new String(range.readAllBytes(), "US-ASCII"));
		assertEquals(-1, range.read());

		assertThrows(IllegalArgumentException.class, () -> new RangeInputStream(new ByteArrayInputStream(data), 5, 4));
		// a start past the end of the source cannot be skipped to
		assertThrows(IOException.class, () -> new RangeInputStream(new ByteArrayInputStream(data), 12, 14));
	}
}
