package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On the test's X display with a tray host (trayer): the server, started with an xdg-open stand-in first on its PATH,
 * opens its start page through it, shows its tray icon, and choosing Quit in the icon's menu stops it.
 */
class TrayQuitTest {

	@Test
	void quitInTheTrayMenuStopsTheServerOnItsPort(@TempDir Path dir) throws Exception {
		Path bin = Files.createDirectories(dir.resolve("bin")), opened = dir.resolve("opened.txt");
		// the stand-in records the URL and fetches it, as a browser would
		Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\necho \"$1\" >> " + opened + "\ncurl -s \"$1\" > /dev/null\n");
		bin.resolve("xdg-open").toFile().setExecutable(true);
		Process tray = new ProcessBuilder("trayer", "--edge", "top", "--align", "left").inheritIO().start();
		try {
			run("xdotool", "search", "--sync", "--class", "trayer");
			int port = ServerRun.freePort();
			ProcessBuilder pb = new ProcessBuilder(ServerRun.JAVA, "-Djdk.net.hosts.file=" + ServerRun.hostsFile(dir),
					"-Ddrm.onlineCheckHost=127.0.0.1", "-jar", ServerRun.JAR, "-p" + port, "-logconsole")
					.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
			pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
			try (ServerRun s = new ServerRun(dir, port, pb.start())) {
				s.awaitPort(port);
				// click the icon until its menu shows (the icon may take clicks only a moment after it appears), then Quit
				for (int i = 0; !menuShown(); i++) {
					assertTrue(i < 10, "the tray menu did not open");
					run("xdotool", "search", "--sync", "--name", "JavaEmbeddedFrame", "mousemove", "--window", "%1", "8", "8",
							"click", "1");
					Thread.sleep(1000);
				}
				run("xdotool", "search", "--onlyvisible", "--name", MENU, "mousemove", "--window", "%1", "20", "12", "click", "1");
				assertTrue(s.waitForExit(30), s.output());
				assertEquals(List.of("http://127.0.0.1:" + port + "/drm:DRMinit", "http://127.0.0.1:" + port + "/drm:DRMexit"),
						Files.readAllLines(opened));
			}
		} finally {
			tray.destroy();
		}
	}

	static final String MENU = "^win[0-9]+$";

	static boolean menuShown() throws Exception {
		return new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", MENU).start().waitFor() == 0;
	}

	static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (!p.waitFor(30, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		assertEquals(0, p.exitValue(), String.join(" ", cmd));
	}
}
