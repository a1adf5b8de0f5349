package com.pelvilio.drm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** 001's rules for the cached copy of a page: a hashed, two-level path that keeps the extension. */
class ResourceUrlsTest {

	@Test
	void cachePathIsHashedOnceAndLocaldataStaysAsItIs() {
		String hashed = ResourceUrls.toHashedPath("/LMS/curso2_idcurso_5.htm");
		assertTrue(hashed.matches("/[0-9a-f]{2}/[0-9a-f]{2}/[0-9a-f]+\\.htm"), hashed);
		assertEquals(hashed, ResourceUrls.toHashedPath(hashed));
		assertEquals("/localdata/pdf3extended.dat", ResourceUrls.toHashedPath("/localdata/pdf3extended.dat"));

		assertEquals("/a/b/c.htm", ResourceUrls.toUnixPath("a\\\\b//c.htm"));
		assertEquals("gz", ResourceUrls.getFileExtension("/x/a.tar.GZ?v=1.2"));
	}
}
