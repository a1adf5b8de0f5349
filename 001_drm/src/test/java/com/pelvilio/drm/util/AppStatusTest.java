package com.pelvilio.drm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvilio.drm.common.AppConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** 001's AppStatus converts the serialized status.obj of older versions to its JSON file. */
class AppStatusTest {

	@Test
	void unreadableLegacyStatusIsKept() throws Exception {
		File legacy = new File(AppConfig.DATA_DIR, "status.obj");
		legacy.getParentFile().mkdirs();
		Files.write(legacy.toPath(), "not a serialized status".getBytes("US-ASCII"));
		try {
			AppStatus status = new AppStatus();
			assertFalse(status.isValid());
			// saving is off after a failed load, so the only copy of the settings stays
			assertTrue(legacy.exists());
		} finally {
			legacy.delete();
		}
	}

	@Test
	void paramsCanBeSetAfterClear() throws Exception {
		AppStatus status = new AppStatus();
		status.clear();
		status.setParam("lang", "es");
		assertEquals("es", status.getParam("lang"));
	}
}
