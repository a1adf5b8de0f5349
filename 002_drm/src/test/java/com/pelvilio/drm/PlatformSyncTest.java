/*
 * Runs ordered jobs against one platform process and one server set up in start. The jobs are
 * login, a first synchronization, a second one that only fetches changes and uploads local ones,
 * proxied pages and cached user uploads, course expiry checks and offline serving. They share the
 * server and its .offline folder, so each @Order step relies on the files and session left by the
 * one before. The @Order values, not source order, set the sequence: the expiry case (5) runs
 * before the offline case (6), which replaces the shared server. awaitSync and awaitReceived poll
 * for work the server does in the background.
 */
package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's jobs against the platform stand-in (stubs/platform, started from a scratch copy of its example
 * data): one stand-in and one server (online: the test listens on 127.0.0.1:53) shared by the ordered jobs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlatformSyncTest {

	/**
	 * Set once in start and read by all jobs; data is the platform's copied example data, and app
	 * is the server's working folder.
	 */
	Path tmp, data, app;
	ServerRun.Platform platform;
	ServerSocket dns;
	/**
	 * Replaced by the offline job, so jobs after it use the restarted server.
	 */
	ServerRun server;
	String host;

	@BeforeAll
	void start(@TempDir Path tmp) throws Exception {
		this.tmp = tmp;
		data = ServerRun.platformData(tmp);
		// luis has two courses, used by the expiry job; rota's non-numeric timerInterval makes
		// that account's login fail.
		Files.writeString(data.resolve("users/luis@example.org.properties"), "password=luis-secret\nuserId=18\n"
				+ "courses=5,7\ncourse.5.end_access=2099-12-31\ncourse.7.end_access=2099-12-31\n");
		Files.writeString(data.resolve("users/rota@example.org.properties"), "password=rota\nuserId=19\ntimerInterval=cinco\n");
		platform = new ServerRun.Platform(data);
		host = "-h" + platform.url;
		// Keeping this socket open is what makes the server treat itself as online.
		dns = ServerRun.online();
		app = Files.createDirectories(tmp.resolve("app"));
		server = ServerRun.start(app, ServerRun.freePort(), "-logconsole", host);
	}

	@AfterAll
	void stop() throws Exception {
		if (server != null) server.close();
		if (dns != null) dns.close();
		if (platform != null) platform.close();
	}

	/** Polls DRMstatus until the synchronization ends; returns its last answer. */
	static String awaitSync(ServerRun s) throws Exception {
		// Polls every 100 ms for up to 60 seconds; status 0 or 1 means the synchronization is
		// still running, and any other value ends the wait.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			String status = s.get("/drm:DRMstatus").body();
			if (!status.matches(".*\"status\":\"[01]\".*")) return status;
		}
		// On timeout the server's output is put into the failure message.
		throw new AssertionError("synchronization did not end: " + s.output());
	}

	/** Ana's upload as a page names it: the stand-in's userToken is the MD5 of email, password and userId. */
	static String userUpload() throws Exception {
		return "/useruploads/ID/" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
				.digest("ana@example.org\nana-secret\n17".getBytes(StandardCharsets.UTF_8))) + "/17/notas.txt";
	}

	String received(String file) throws IOException {
		Path f = data.resolve("received/" + file);
		// A missing file reads as empty, so callers keep polling instead of failing on a file not
		// yet written.
		return Files.exists(f) ? Files.readString(f) : "";
	}

	/** Waits until the stand-in has recorded text in received/file (the server sends its reports in the background). */
	void awaitReceived(String file, String text) throws Exception {
		// Retries every 100 ms and fails only once 10 seconds pass without the text appearing.
		for (long end = System.currentTimeMillis() + 10000; !received(file).contains(text); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "not in " + file + ": " + text + "\n" + received(file));
	}

	@Test
	@Order(1)
	void loginKeepsTheSessionAndLeadsToTheHomePage() throws Exception {
		// A wrong password answers an ERR-prefixed message in the body rather than a redirect.
		assertEquals("ERRUsuario o contrase\u00f1a incorrectos",
				server.get("/drm:DRMlogin?login=ana@example.org&contrasena=mala").body());
		String sso = server.get("/drm:DRMlogin?userToken=mala&userId=17").headers().firstValue("Location").orElseThrow();
		// A bad single sign-on token redirects to the login page with a language code and
		// error_unknown as the last parameter.
		assertTrue(sso.startsWith("/login/?") && sso.matches(".*&lang=[A-Z]+&.*") && sso.endsWith("&errorLocal=error_unknown"), sso);
		String broken = server.get("/drm:DRMlogin?login=rota@example.org&contrasena=rota").body();
		assertTrue(broken.startsWith("ERR") && broken.contains("500"), broken);
		awaitReceived("log.txt", "\"op\":\"LOG_APP_ERROR_LOGIN\"");
		assertTrue(received("log.txt").contains("\"email\":\"rota@example.org\""), received("log.txt"));
		// The failed login is reported with rota's email, while ana's refused password leaves no
		// trace in the log.
		assertFalse(received("log.txt").contains("ana@example.org"), "a refused password is not logged");

		assertEquals("OK", server.get("/drm:DRMlogin?login=ana@example.org&contrasena=ana-secret").body());
		assertTrue(Files.readString(app.resolve(".offline/blink/userData.js")).contains("\"nombre\":\"Ana Example\""));
		// The login starts the first synchronization; it must end with status 2 before DRMinit
		// redirects to the course index.
		assertTrue(awaitSync(server).contains("\"status\":\"2\""));
		var init = server.get("/drm:DRMinit");
		assertEquals(301, init.statusCode());
		assertEquals("/cursos/index.html", init.headers().firstValue("location").orElse(null));
	}

	@Test
	@Order(2)
	void syncDownloadsUnpacksRecordsAndServesDecrypted() throws Exception {
		String status = awaitSync(server);
		assertTrue(status.contains("\"status\":\"2\"") && status.contains("\"value\":\"99\""), status);
		awaitReceived("downloaderOK.txt", "\"status\":\"OK\",\"scope\":\"all\"");
		Path page = app.resolve(".offline/cursos/6/index.html");
		// The page is read as ISO-8859-1 so any byte decodes; the course title must not show in
		// the stored bytes, yet the server serves it decrypted.
		assertFalse(Files.readString(page, StandardCharsets.ISO_8859_1).contains("Curso 6"), "kept encrypted");
		assertTrue(server.get("/cursos/6/index.html").body().contains("<h1>Curso 6</h1>"));
		assertTrue(server.get("/cursos/5/index.html").body().contains("<h1>Curso 5</h1>"));
		String guide = Files.readString(data.resolve("files/docs/guia.txt"));
		// The stored guide has the same length as the original while its text is unreadable, so
		// the encryption keeps the size.
		assertEquals(guide.length(), Files.size(app.resolve(".offline/docs/guia.txt")));
		assertFalse(Files.readString(app.resolve(".offline/docs/guia.txt"), StandardCharsets.ISO_8859_1).contains("Guia"));
		assertEquals(guide, server.get("/docs/guia.txt").body());
		List<String> rows = new ArrayList<>();
		// Table a in the emda database maps each course key (column b) to its stored page (column
		// c).
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + app.resolve(".offline/data/emda"));
				ResultSet rs = c.createStatement().executeQuery("SELECT b, c FROM a ORDER BY b")) {
			while (rs.next()) rows.add(rs.getString(1) + " " + Path.of(rs.getString(2)).toRealPath());
		}
		// Both sides go through toRealPath so the paths compare equal however the folder was
		// reached.
		assertEquals(List.of("course-5 " + app.resolve(".offline/cursos/5/index.html").toRealPath(),
				"course-6 " + page.toRealPath()), rows);
	}

	@Test
	@Order(3)
	void secondSyncDownloadsOnlyWhatChangedAndUploadsLocalChanges() throws Exception {
		Path course6 = data.resolve("courses/6/cursos/6/index.html");
		Files.writeString(course6, "<html><body><h1>Curso 6</h1><p>Tema 2.</p></body></html>");
		// The new modification time, two seconds in the future, makes course 6 count as changed.
		Files.setLastModifiedTime(course6, FileTime.fromMillis(System.currentTimeMillis() + 2000));
		Files.writeString(Files.createDirectories(app.resolve(".offline/localdata")).resolve("notas5.dat"), "{\"nota\":9}");
		// Course 5's modification time is kept to prove the second synchronization does not
		// download it again.
		FileTime course5 = Files.getLastModifiedTime(app.resolve(".offline/cursos/5/index.html"));

		assertEquals(301, server.get("/drm:DRMinit").statusCode());
		assertTrue(awaitSync(server).contains("\"status\":\"2\""));
		assertTrue(server.get("/cursos/6/index.html").body().contains("Tema 2."));
		assertEquals(course5, Files.getLastModifiedTime(app.resolve(".offline/cursos/5/index.html")));
		String uploads = received("uploads.txt");
		assertTrue(uploads.contains("\"op\":\"sendzip\""), uploads);
		// The uploads report names the zip under uploads/; the regex pulls that relative path out
		// of the JSON.
		String zip = uploads.replaceAll("(?s).*\"data\":\"(uploads/[^\"]+)\".*", "$1");
		try (ZipFile z = new ZipFile(data.resolve("received/" + zip).toFile())) {
			assertEquals("{\"nota\":9}", new String(z.getInputStream(z.getEntry("notas5.dat")).readAllBytes()));
		}
	}

	@Test
	@Order(4)
	void missingPagesAreProxiedAndUserUploadsCachedEncrypted() throws Exception {
		Files.writeString(data.resolve("courses/5/cursos/5/tema2.html"), "<html><body>Tema 2 del curso 5</body></html>");
		// tema2.html was never downloaded, so this answer comes from the platform through the
		// server.
		assertEquals("<html><body>Tema 2 del curso 5</body></html>", server.get("/cursos/5/tema2.html").body());
		assertEquals("Notas de Ana.\n", server.get(userUpload()).body());
		byte[] cached = Files.readAllBytes(app.resolve(".offline/useruploads/17/notas.txt"));
		// Fourteen bytes is the length of "Notas de Ana.\n", so the cached copy keeps the size
		// while its text is hidden.
		assertEquals(14, cached.length);
		assertFalse(new String(cached, StandardCharsets.ISO_8859_1).contains("Notas"));
	}

	@Test
	@Order(6)
	void offlineServesTheLocalCopyAndA404ForTheRest() throws Exception {
		// Closing the socket before the restart leaves the new server offline; host is kept so
		// only reachability changes.
		server.close();
		dns.close();
		server = ServerRun.start(app, ServerRun.freePort(), "-logconsole", host);
		assertTrue(server.get("/cursos/6/index.html").body().contains("Tema 2."));
		assertEquals("Notas de Ana.\n", server.get(userUpload()).body());
		Files.writeString(data.resolve("courses/5/cursos/5/tema3.html"), "<html><body>Tema 3</body></html>");
		var missing = server.get("/cursos/5/tema3.html");
		// tema3.html exists on the platform but not locally, and offline there is no proxying, so
		// the answer is 404.
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body().endsWith("</h1></body><hr>Example DRM Server"), missing.body());
	}

	@Test
	@Order(5)
	void initChecksTheRefreshedCourseList() throws Exception {
		Path luis = data.resolve("users/luis@example.org.properties");
		try (ServerRun s = ServerRun.start(Files.createDirectories(tmp.resolve("app2")), ServerRun.freePort(),
				"-logconsole", host, "-idcurso-5-7")) {
			assertEquals("OK", s.get("/drm:DRMlogin?login=luis@example.org&contrasena=luis-secret").body());
			awaitSync(s);
			// Three days ahead in the yyyy-MM-dd HH:mm:ss format is close enough to expiry to
			// trigger the about-to-expire warning.
			String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3 * 86400000L));
			Files.writeString(luis, "course.7.end_access=" + soon + "\n", StandardOpenOption.APPEND);
			assertTrue(s.get("/drm:DRMinit").headers().firstValue("location").orElse("").contains("errorLocal=err_about_to_expire"));
			// An end date already past makes the next DRMinit report err_expire.
			Files.writeString(luis, "course.7.end_access=2020-01-31\n", StandardOpenOption.APPEND);
			assertTrue(s.get("/drm:DRMinit").headers().firstValue("location").orElse("").contains("errorLocal=err_expire"));
			String after = s.get("/drm:DRMinit").headers().firstValue("location").orElse("");
			// After the expiry error the session is gone, so the following DRMinit goes to the
			// login page with no error.
			assertTrue(after.startsWith("/login/") && !after.contains("errorLocal"), "session cleared: " + after);
		}
	}

	@Test
	@Order(7)
	void embeddedFilesDataBaseMainRunsItsChecks() throws Exception {
		// The folder gets an empty .offline/data so the class's main creates its database there,
		// apart from the server's own.
		Path dir = Files.createDirectories(tmp.resolve("db/.offline/data")).getParent().getParent();
		Process p = new ProcessBuilder(ServerRun.JAVA, "-cp", ServerRun.JAR, "com.pelvilio.drm.common.EmbeddedFilesDataBase")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		// The output must show the first insert and a UNIQUE constraint failure for the repeated
		// one.
		assertTrue(out.contains("adding element to BBDD - 1 - C:/unico1") && out.contains("UNIQUE constraint failed"), out);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve(".offline/data/emda"));
				ResultSet rs = c.createStatement().executeQuery("SELECT b || ' ' || c FROM a")) {
			assertTrue(rs.next());
			assertEquals("1 C:/unico1", rs.getString(1));
			// Only the single row from the first insert is kept.
			assertFalse(rs.next());
		}
	}
}
