package com.pelvilio.drm.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pelvilio.drm.launcher.Launch.Result;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 004's own Main, Uninstall and UninstallDialog, through 004's packaged jar (helpers from 003's tests). */
class Launcher004Test {

	@TempDir
	Path wd;
	Path run, upd;

	/** run/ holds the "old" server jar, upd/ the "new" one that the update stand-in hands out. */
	void oldJarAndNewOne() throws Exception {
		run = Files.createDirectories(wd.resolve("run"));
		upd = Files.createDirectories(wd.resolve("upd"));
		Launch.serverJar(run.resolve("bldrm.jar"), "old");
		Launch.serverJar(upd.resolve("bldrm.jar"), "new");
	}

	@Test
	void confirmedUninstallOnWindowsRemovesTheJarAndShortcuts() throws Exception {
		Path desktop = Files.createDirectories(wd.resolve("home/Desktop"));
		Path menu = Files.createDirectories(wd.resolve("home/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Prog"));
		for (Path p : List.of(wd.resolve("bldrm.jar"), desktop.resolve("Prog.lnk"), desktop.resolve("Other.lnk"), menu.resolve("Prog.lnk"), menu.resolve("Uninstall.lnk")))
			Files.writeString(p, "x");
		Result r = Launch.clicking(wd, 0, "com.pelvilio.drm.launcher.Uninstall", "Prog", "Prog", "win", "en", "uninstall");
		assertEquals(0, r.code(), r.out());
		assertEquals("Yes", Launch.clicked(wd));
		assertTrue(Files.exists(wd.resolve(".offline/kill")));
		assertFalse(Files.exists(wd.resolve("bldrm.jar")));
		assertFalse(Files.exists(desktop.resolve("Prog.lnk")));
		assertFalse(Files.exists(menu));
		assertTrue(Files.exists(desktop.resolve("Other.lnk")));
	}

	@Test
	void confirmedUninstallEndsOnAJavaWithoutThreadStop() throws Exception {
		String java = Launch.newerJava();
		assumeTrue(java != null, "no JDK 20 or later beside this one");
		Files.writeString(wd.resolve("bldrm.jar"), "x");
		Result r = Launch.clicking(java, wd, 0, "com.pelvilio.drm.launcher.Uninstall", "Prog", "Prog", "win", "en", "uninstall");
		assertEquals(0, r.code(), r.out());
		assertFalse(Files.exists(wd.resolve("bldrm.jar")));
	}

	@Test
	void uninstallDialogInfoEndsAfterOk() throws Exception {
		Result r = Launch.clicking(wd, 0, "com.pelvilio.drm.launcher.UninstallDialog", "info");
		assertEquals(0, r.code(), r.out());
		assertEquals("OK", Launch.clicked(wd));
	}

	@Test
	void updatesFromItsOwnVersionUrl() throws Exception {
		oldJarAndNewOne();
		Process server = Launch.updateServer(upd, "2");
		try {
			Result r = Launch.launcher(run, upd);
			assertTrue(r.out().contains("-->https://www.edu-portal.example/installers/appoffline/version.json"), r.out());
			assertEquals("new", Files.readString(run.resolve("started.txt")), r.out());
			assertEquals("version=2", Files.readString(run.resolve("bldrm.version")));
		} finally {
			Launch.stop(server);
		}
	}

	@Test
	void versionTenIsNewerThanNine() throws Exception {
		oldJarAndNewOne();
		Files.writeString(run.resolve("bldrm.version"), "version=9");
		Process server = Launch.updateServer(upd, "10");
		try {
			Result r = Launch.launcher(run, upd);
			assertEquals("new", Files.readString(run.resolve("started.txt")), r.out());
			assertEquals("version=10", Files.readString(run.resolve("bldrm.version")));
		} finally {
			Launch.stop(server);
		}
	}

	@Test
	void manifestWithoutHashKeepsTheOldJarAndStartsIt() throws Exception {
		oldJarAndNewOne();
		Process server = Launch.updateServer(upd, "2", "nohash");
		try {
			Result r = Launch.launcher(run, upd);
			assertEquals("old", Files.readString(run.resolve("started.txt")), r.out());
			assertFalse(Files.exists(run.resolve("bldrm.version")));
		} finally {
			Launch.stop(server);
		}
	}
}
