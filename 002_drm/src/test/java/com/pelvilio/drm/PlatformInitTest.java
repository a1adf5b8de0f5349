package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DRMinit after a login, when the platform has since changed the account: one server (online) per case. */
class PlatformInitTest {

	/** Starts the stand-in with eva's account (plus extra lines), logs her in and waits for the first sync. */
	static void withEvaLoggedIn(Path dir, String extra, Case c) throws Exception {
		Path data = ServerRun.platformData(dir);
		Path eva = Files.writeString(data.resolve("users/eva@example.org.properties"),
				"password=eva-secret\nuserId=21\ncourses=5\ncourse.5.end_access=2099-12-31\n" + extra);
		try (ServerRun.Platform p = new ServerRun.Platform(data); ServerSocket online = ServerRun.online();
				ServerRun s = ServerRun.start(Files.createDirectories(dir.resolve("app")), ServerRun.freePort(),
						"-logconsole", "-h" + p.url)) {
			assertEquals("OK", s.get("/drm:DRMlogin?login=eva%40example.org&contrasena=eva-secret").body());
			PlatformSyncTest.awaitSync(s);
			c.run(s, eva);
		}
	}

	interface Case {
		void run(ServerRun s, Path eva) throws Exception;
	}

	@Test
	void blockedAccountIsSentBackToInitOnce(@TempDir Path dir) throws Exception {
		withEvaLoggedIn(dir, "", (s, eva) -> {
			Files.writeString(eva, "blocked=Cuenta bloqueada\n", StandardOpenOption.APPEND);
			assertEquals("/drm:DRMinit", s.get("/drm:DRMinit").headers().firstValue("Location").orElse(""));
			assertTrue(s.get("/drm:DRMinit").headers().firstValue("Location").orElse("").startsWith("/login/"));
			Thread.sleep(1000);
			assertFalse(s.output().contains("Socket closed"), "a second reply was written");
		});
	}

	/** A login answer with clearUserData=soft empties the settings; choosing a language afterwards still works. */
	@Test
	void languageIsChosenAfterASoftClear(@TempDir Path dir) throws Exception {
		withEvaLoggedIn(dir, "clearUserData=soft\n", (s, eva) -> {
			var init = s.get("/drm:DRMinit?languageSelected=EN");
			assertEquals(301, init.statusCode(), init.body());
		});
	}
}
