package com.pelvilio.drm.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvilio.drm.launcher.Launch.Result;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {

	@TempDir
	Path tmp;
	Path wd, upd;

	@BeforeEach
	void installVersionOne() throws Exception {
		wd = Files.createDirectories(tmp.resolve("wd"));
		upd = Files.createDirectories(tmp.resolve("upd"));
		Launch.serverJar(wd.resolve("bldrm.jar"), "old");
		Files.writeString(wd.resolve("bldrm.version"), "version=1");
		Launch.serverJar(upd.resolve("bldrm.jar"), "new");
	}

	@Test
	void newerVersionWithGoodHashIsInstalledAndStarted() throws Exception {
		Process server = Launch.updateServer(upd, "2");
		try {
			Result r = Launch.launcher(wd, upd);
			assertEquals("new", Files.readString(wd.resolve("started.txt")), r.out());
			assertArrayEquals(Files.readAllBytes(upd.resolve("bldrm.jar")), Files.readAllBytes(wd.resolve("bldrm.jar")));
			assertEquals("version=2", Files.readString(wd.resolve("bldrm.version")));
		} finally {
			Launch.stop(server);
		}
	}

	@Test
	void badHashKeepsTheOldJarAndStartsIt() throws Exception {
		Process server = Launch.updateServer(upd, "2");
		try {
			Launch.serverJar(upd.resolve("bldrm.jar"), "changed"); // the hash the stand-in published at its start is now stale
			Result r = Launch.launcher(wd, upd);
			assertTrue(r.out().contains("Hash incorrecto"), r.out());
			assertEquals("old", Files.readString(wd.resolve("started.txt")));
			assertEquals("version=1", Files.readString(wd.resolve("bldrm.version")));
			assertFalse(Files.exists(wd.resolve("JAR_FILE.download")));
		} finally {
			Launch.stop(server);
		}
	}

	@Test
	void versionTenIsNewerThanNine() throws Exception {
		Files.writeString(wd.resolve("bldrm.version"), "version=9");
		Process server = Launch.updateServer(upd, "10");
		try {
			Result r = Launch.launcher(wd, upd);
			assertEquals("new", Files.readString(wd.resolve("started.txt")), r.out());
			assertEquals("version=10", Files.readString(wd.resolve("bldrm.version")));
		} finally {
			Launch.stop(server);
		}
	}

	@Test
	void manifestWithoutHashKeepsTheOldJarAndStartsIt() throws Exception {
		Process server = Launch.updateServer(upd, "2", "nohash");
		try {
			Result r = Launch.launcher(wd, upd);
			assertEquals("old", Files.readString(wd.resolve("started.txt")), r.out());
			assertEquals("version=1", Files.readString(wd.resolve("bldrm.version")));
			assertFalse(Files.exists(wd.resolve("JAR_FILE.download")));
		} finally {
			Launch.stop(server);
		}
	}

	@Test
	void nujAsksNothing() throws Exception {
		Result r = Launch.launcher(wd, upd, "-nuj");
		assertFalse(r.out().contains("-->"), r.out());
		assertEquals("old", Files.readString(wd.resolve("started.txt")));
	}

	@Test
	void unreachableServerIsReportedAndTheLaunchGoesOn() throws Exception {
		Result r = Launch.launcher(wd, upd);
		assertTrue(r.out().contains("Error actualizaci"), r.out());
		assertEquals("old", Files.readString(wd.resolve("started.txt")));
	}
}
