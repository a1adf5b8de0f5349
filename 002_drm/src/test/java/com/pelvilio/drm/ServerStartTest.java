/*
 * Checks that DRMinit without a session redirects to a login path, and that this server itself
 * serves that page with a form posting to /drm:DRMlogin.
 */
package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {

	@Test
	void initWithoutSessionGoesToTheLocalLoginPage(@TempDir Path dir) throws Exception {
		int port = ServerRun.freePort();
		try (ServerRun s = ServerRun.start(dir, port, "-logconsole")) {
			var init = s.get("/drm:DRMinit");
			assertEquals(301, init.statusCode(), init.body());
			String login = init.headers().firstValue("Location").orElseThrow();
			assertTrue(login.contains("/login/"), login);
			var page = s.get(login.replaceFirst("^https?://[^/]+", ""));
			assertEquals(200, page.statusCode());
			assertTrue(page.body().contains("/drm:DRMlogin"), page.body());
		}
	}
}
