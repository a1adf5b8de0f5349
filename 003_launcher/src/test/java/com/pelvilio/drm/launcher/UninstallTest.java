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

class UninstallTest {

	@TempDir
	Path wd;

	@Test
	void doneShowsTheEndMessage() throws Exception {
		Result r = Launch.clicking(wd, 0, "com.pelvilio.drm.launcher.Uninstall", "Prog", "Prog", "linux", "es", "done");
		assertEquals(0, r.code(), r.out());
		assertEquals("Aceptar", Launch.clicked(wd));
	}

	@Test
	void confirmedUninstallStopsTheServerAndRemovesTheJarAndShortcuts() throws Exception {
		Path desktop = Files.createDirectories(wd.resolve("home/Desktop"));
		Path apps = Files.createDirectories(wd.resolve("home/.local/share/applications"));
		for (Path p : List.of(wd.resolve("bldrm.jar"), desktop.resolve("Prog.desktop"), apps.resolve("Prog.desktop"), desktop.resolve("Other.desktop")))
			Files.writeString(p, "x");
		Result r = Launch.clicking(wd, 0, "com.pelvilio.drm.launcher.Uninstall", "Prog", "Prog", "linux", "es", "uninstall");
		assertEquals(0, r.code(), r.out());
		assertEquals("Sí", Launch.clicked(wd));
		assertTrue(Files.exists(wd.resolve(".offline/kill")));
		assertFalse(Files.exists(wd.resolve("bldrm.jar")));
		assertFalse(Files.exists(desktop.resolve("Prog.desktop")));
		assertFalse(Files.exists(apps.resolve("Prog.desktop")));
		assertTrue(Files.exists(desktop.resolve("Other.desktop")));
	}

	@Test
	void confirmedUninstallEndsOnAJavaWithoutThreadStop() throws Exception {
		String java = Launch.newerJava();
		assumeTrue(java != null, "no JDK 20 or later beside this one");
		Files.writeString(wd.resolve("bldrm.jar"), "x");
		Result r = Launch.clicking(java, wd, 0, "com.pelvilio.drm.launcher.Uninstall", "Prog", "Prog", "linux", "en", "uninstall");
		assertEquals(0, r.code(), r.out());
		assertFalse(Files.exists(wd.resolve("bldrm.jar")));
	}

	@Test
	void uninstallDialogConfirmExitsZeroOnYes() throws Exception {
		Result r = Launch.clicking(wd, 0, "com.pelvilio.drm.launcher.UninstallDialog", "confirm");
		assertEquals(0, r.code(), r.out());
		assertEquals("Yes", Launch.clicked(wd));
	}
}
