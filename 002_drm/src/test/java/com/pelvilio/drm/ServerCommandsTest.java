/*
 * Runs the packaged server in a fresh temp folder on a free port with console logging, then calls
 * its /drm: command paths over HTTP and checks status codes, headers and bodies. ServerRun starts
 * each server, and try-with-resources stops it when the test ends. The language test starts two
 * servers one after the other, each in its own subfolder.
 */
package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /drm: commands a page calls on a running server. */
class ServerCommandsTest {

	@Test
	void debugNamesTheWorkFolder(@TempDir Path dir) throws Exception {
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			var r = s.get("/drm:DRMdebug");
			assertEquals(200, r.statusCode());
			// toRealPath resolves any symbolic links in the temp folder's path, so the expected
			// text is built from the same resolved path that the server prints after "rootPath: ".
			assertTrue(r.body().contains("rootPath: " + dir.toRealPath().resolve(".offline")), r.body());
		}
	}

	@Test
	void statusIsJson(@TempDir Path dir) throws Exception {
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			var r = s.get("/drm:DRMstatus");
			// orElse("") makes a missing header fail this assertion instead of throwing.
			assertEquals("application/json", r.headers().firstValue("Content-Type").orElse(""));
			JSONObject json = new JSONObject(r.body());
			// On a fresh server, both fields come back as the string "0", not as numbers.
			assertEquals("0", json.getString("status"));
			assertEquals("0", json.getString("value"));
		}
	}

	/** -l wins over the system language. */
	@Test
	void messageInTheLanguageGiven(@TempDir Path dir) throws Exception {
		String[] texts = new String[2];
		// Each row pairs a -l flag with a system language that disagrees with it. Row 0 asks for
		// English under Spanish, and row 1 the reverse, so the expected texts can only match if
		// the flag wins.
		String[][] langs = { { "-lEN", "-Duser.language=es" }, { "-lES", "-Duser.language=en" } };
		for (int i = 0; i < 2; i++) {
			// Separate subfolders keep the two runs from sharing .offline, hosts or out.txt.
			Path d = Files.createDirectory(dir.resolve("s" + i));
			// The system property goes in the JVM-argument list, before -jar. The -l flag is a
			// server argument after the jar.
			try (ServerRun s = ServerRun.start(d, ServerRun.freePort(), List.of(langs[i][1]), langs[i][0], "-logconsole")) {
				texts[i] = s.get("/drm:DRMmessage?message=offlinepc_closed").body();
			}
		}
		assertTrue(texts[0].startsWith("The application has been closed"), texts[0]);
		assertTrue(texts[1].startsWith("La aplicaci\u00f3n se ha cerrado"), texts[1]);
	}

	@Test
	void resetDropsTheUserDataAndGoesBackToInit(@TempDir Path dir) throws Exception {
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			// The user data is created after the server has started, so reset has to remove it
			// from a running server.
			Path local = Files.createDirectories(dir.resolve(".offline/localdata/r"));
			Files.writeString(local.resolve("notes.txt"), "x");
			var r = s.get("/drm:DRMreset");
			assertEquals(301, r.statusCode());
			assertEquals("/drm:DRMinit", r.headers().firstValue("Location").orElse(""));
			// The folder created above must be gone after the reset.
			assertFalse(Files.exists(local));
			// With logout=true, the redirect goes to a login path that carries logout=true,
			// instead of going to DRMinit.
			String logout = s.get("/drm:DRMreset?logout=true").headers().firstValue("Location").orElse("");
			assertTrue(logout.contains("/login/") && logout.contains("logout=true"), logout);
		}
	}
}
