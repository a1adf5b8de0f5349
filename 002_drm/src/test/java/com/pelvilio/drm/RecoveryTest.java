package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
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
 * The server goes on after a step fails: a synchronization that failed part-way, the platform out of reach for a
 * while, a session setup that failed. One platform stand-in (on a fixed port, so it can be stopped and started again)
 * and one logged-in server (online: the test listens on 127.0.0.1:53), shared by the ordered cases.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecoveryTest {

	Path tmp, data, app;
	int platformPort;
	Process platform;
	ServerSocket dns;
	ServerRun server;

	@BeforeAll
	void start(@TempDir Path tmp) throws Exception {
		this.tmp = tmp;
		data = ServerRun.platformData(tmp);
		platformPort = ServerRun.freePort();
		startPlatform();
		dns = ServerRun.online();
		app = Files.createDirectories(tmp.resolve("app"));
		server = ServerRun.start(app, ServerRun.freePort(), "-logconsole", "-hhttp://127.0.0.1:" + platformPort);
		assertEquals("OK", server.get("/drm:DRMlogin?login=ana@example.org&contrasena=ana-secret").body());
		assertTrue(PlatformSyncTest.awaitSync(server).contains("\"status\":\"2\""));
	}

	@AfterAll
	void stop() throws Exception {
		if (server != null) server.close();
		if (dns != null) dns.close();
		if (platform != null) stopPlatform();
	}

	void startPlatform() throws Exception {
		Path out = tmp.resolve("stub.txt");
		Files.deleteIfExists(out);
		platform = new ProcessBuilder(ServerRun.JAVA, ServerRun.STUB.resolve("PlatformStub.java").toString(), data.toString(),
				"" + platformPort).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		ServerRun.await(() -> Files.readString(out).contains("stand-in on"));
	}

	void stopPlatform() throws Exception {
		platform.destroy();
		platform.waitFor();
	}

	/** The courses' sync fails on its file (a plain file stands where its folder goes); the next one resumes it. */
	@Test
	@Order(1)
	void aSyncThatFailedOnAFileResumes() throws Exception {
		Path docs = Files.writeString(app.resolve(".offline/docs"), "");
		assertEquals(301, server.get("/drm:DRMinit").statusCode());
		assertTrue(PlatformSyncTest.awaitSync(server).contains("\"status\":\"3\""));
		assertTrue(server.get("/cursos/5/index.html").body().contains("<h1>Curso 5</h1>"), "the zips were done");

		Files.delete(docs);
		assertEquals(301, server.get("/drm:DRMinit").statusCode());
		String status = PlatformSyncTest.awaitSync(server);
		assertTrue(status.contains("\"status\":\"2\""), status);
		assertEquals(Files.readString(data.resolve("files/docs/guia.txt")), server.get("/docs/guia.txt").body());
	}

	/**
	 * With the platform out of reach a sync fails before it downloads anything, and a reset fails on its upload of
	 * local changes; once the platform is back, pages are fetched again and the next sync takes the only permit.
	 */
	@Test
	@Order(2)
	void aPlatformOutageLeavesDownloadsAsTheyWere() throws Exception {
		stopPlatform();
		server.get("/drm:DRMinit");
		assertTrue(PlatformSyncTest.awaitSync(server).contains("\"status\":\"3\""));
		Path notes = Files.writeString(Files.createDirectories(app.resolve(".offline/localdata")).resolve("notas6.dat"), "{}");
		Files.setLastModifiedTime(notes, FileTime.fromMillis(System.currentTimeMillis() + 60000));
		assertEquals(400, server.get("/drm:DRMreset").statusCode(), "the reset stops on its upload");
		Path status = app.resolve(".offline/data/status.obj");
		FileTime saved = Files.getLastModifiedTime(status);
		startPlatform();

		Files.writeString(data.resolve("courses/5/cursos/5/tema2.html"), "<html><body>Tema 2 del curso 5</body></html>");
		assertEquals("<html><body>Tema 2 del curso 5</body></html>", server.get("/cursos/5/tema2.html").body());
		int from = server.output().length();
		assertEquals(301, server.get("/drm:DRMinit").statusCode());
		assertTrue(PlatformSyncTest.awaitSync(server).contains("\"status\":\"2\""));
		String log = server.output().substring(from);
		assertTrue(log.contains("Adquiring semaphore, permits:1") && !log.contains("Adquiring semaphore, permits:2"), log);
		assertTrue(Files.getLastModifiedTime(status).compareTo(saved) > 0, "the settings are saved again");
	}

	/** After a reset the user logs in again: the synchronization works for the new session and leads to the home page. */
	@Test
	@Order(4)
	void afterAResetTheNextLoginSynchronizes() throws Exception {
		assertEquals(301, server.get("/drm:DRMreset").statusCode());
		assertEquals("OK", server.get("/drm:DRMlogin?login=ana@example.org&contrasena=ana-secret").body());
		assertTrue(PlatformSyncTest.awaitSync(server).contains("\"status\":\"2\""));
		assertEquals("/cursos/index.html", server.get("/drm:DRMinit").headers().firstValue("location").orElse(null));
	}

	/** The session's setup fails while its files cannot be copied (after a reset), and is made again by the next request. */
	@Test
	@Order(3)
	void aSessionSetupThatFailedIsMadeAgain() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("app2"));
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole", "-hhttp://127.0.0.1:" + platformPort);
				ZipFile jar = new ZipFile(ServerRun.JAR)) {
			Path page = dir.resolve(".offline/blink/index.html");
			Files.delete(page);
			Files.createDirectory(page);
			assertEquals(301, s.get("/drm:DRMreset").statusCode());
			ServerRun.HTTP.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.port + "/drm:DRMstatus")).build(),
					HttpResponse.BodyHandlers.ofString());
			ServerRun.await(() -> s.output().contains("No se pudo copiar archivo a la carpeta .offline"));
			Files.delete(page);

			assertEquals(200, s.get("/drm:DRMstatus").statusCode());
			assertTrue(Files.isRegularFile(page), "copied again");
			assertEquals(new String(jar.getInputStream(jar.getEntry("blink/index.html")).readAllBytes()), Files.readString(page));
		}
	}
}
