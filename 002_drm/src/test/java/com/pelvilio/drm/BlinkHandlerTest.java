/*
 * Each test starts the packaged server in a temporary folder through ServerRun and checks its
 * answers over HTTP. The cases cover the alert page shown when the saved status cannot be read,
 * annotations saved and read back (including a body longer than one 8192-byte read), a SCORM
 * commit that the next synchronization uploads, and /rest/ calls. The /rest/ calls are forwarded
 * while online and, once offline, answered from the answer kept earlier. The post and enc helpers
 * send form bodies and URL-encode their values.
 */
package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /blink: commands (BLINKHandler) through the packaged server. */
class BlinkHandlerTest {

	@Test
	void unreadableStatusShowsTheAlertPageLinkingToExit(@TempDir Path dir) throws Exception {
		// A status.obj that holds plain text cannot be read back as the saved status, so DRMinit
		// has to take its error path.
		Files.createDirectories(dir.resolve(".offline/data"));
		Files.writeString(dir.resolve(".offline/data/status.obj"), "not a status");
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			String alert = s.get("/drm:DRMinit").headers().firstValue("Location").orElseThrow();
			assertTrue(alert.startsWith("/blink:alert?msg="), alert);
			var page = s.get(alert);
			assertEquals(200, page.statusCode());
			// The regex keeps only the msg query value; once decoded it must appear inside a
			// paragraph of the page, next to a link to DRMexit.
			String msg = URLDecoder.decode(alert.replaceAll(".*msg=([^&]*).*", "$1"), StandardCharsets.UTF_8);
			assertTrue(page.body().contains("<p>" + msg + "</p>") && page.body().contains("href=\"/drm:DRMexit\""), page.body());
		}
	}

	@Test
	void savedAnnotationsAreReadBackByGetAnnots(@TempDir Path dir) throws Exception {
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			// The '&' inside the note only survives if the form value is URL-encoded, so the round
			// trip also checks the decoding.
			String annots = "{\"p1\":[{\"t\":\"nota & mas\"}]}";
			assertEquals("OK", post(s, "/LMS/ajax.php?op=saveAnnots", "idclase=12&data=" + enc(annots)).body());
			assertEquals(annots, s.get("/LMS/ajax.php?op=getAnnots&idclase=12").body());
			// An idclase with nothing saved answers an empty JSON object rather than an error.
			assertEquals("{}", s.get("/LMS/ajax.php?op=getAnnots&idclase=13").body());
			// a body that goes on after the first 8192 bytes read, 513 bytes more
			String head = "POST /LMS/ajax.php?op=saveAnnots HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 0000\r\n\r\n";
			String form = "idclase=14&data=" + enc(annots);
			// Each added 'x' encodes to one byte, so this padding makes head plus form exactly
			// 8192 + 513 bytes. The length is four digits, so swapping it for "0000" leaves the
			// head's size unchanged.
			String big = annots.replace("nota", "nota" + "x".repeat(8192 + 513 - head.length() - form.length()));
			form = "idclase=14&data=" + enc(big);
			// A raw socket sends the whole request in one write. Reading until the server closes
			// the connection means the save has finished before it is read back.
			try (Socket c = new Socket("127.0.0.1", s.port)) {
				c.getOutputStream().write((head.replace("0000", "" + form.length()) + form).getBytes(StandardCharsets.US_ASCII));
				c.getInputStream().readAllBytes();
			}
			assertEquals(big, s.get("/LMS/ajax.php?op=getAnnots&idclase=14").body());
		}
	}

	@Test
	void scormCommitIsUploadedByTheNextSync(@TempDir Path dir) throws Exception {
		Path data = ServerRun.platformData(dir);
		// Appends valid_modes=3 to the copied platform settings before the platform process reads
		// them.
		Files.writeString(data.resolve("platform.properties"), "\nvalid_modes=3\n", java.nio.file.StandardOpenOption.APPEND);
		try (ServerRun.Platform p = new ServerRun.Platform(data); ServerSocket online = ServerRun.online();
				ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole", "-h" + p.url)) {
			assertEquals("OK", s.get("/drm:DRMlogin?login=ana%40example.org&contrasena=ana-secret").body());
			// Status 2 is the value the sync tests take as a finished synchronization, so the
			// login's first sync is over before the commit.
			ServerRun.await(() -> s.get("/drm:DRMstatus").body().contains("\"status\":\"2\""));
			String model = "var datamodel = {\"cmi.core.lesson_status\":\"completed\"};";
			assertEquals("OK", post(s, "/LMS/ajax.php?op=commitSCORM", "idclase=5&idcurso=7&data=" + enc(model)).body());
			// The committed data model is served back as the page's SCORM script, keyed by both
			// idclase and idcurso.
			assertEquals(model, s.get("/localdata/include/javascript/scormAPI.js.php?idclase=5&idcurso=7&popup=1").body());
			// Calling DRMinit starts the next synchronization, which is the one that uploads the
			// committed data.
			s.get("/drm:DRMinit");
			Path uploads = data.resolve("received/uploads");
			ServerRun.await(() -> Files.isDirectory(uploads) && Files.list(uploads).findAny().isPresent());
			try (Stream<Path> l = Files.list(uploads); ZipFile zip = new ZipFile(l.findFirst().orElseThrow().toFile())) {
				// The uploaded zip stores the commit under a name built from the script path and
				// its idclase and idcurso values.
				var entry = zip.getEntry("include/javascript/scormAPI_js_idclase_5_idcurso_7.js");
				assertEquals(model, new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	void restIsForwardedOnlineAndAnsweredFromTheKeptAnswerOffline(@TempDir Path dir) throws Exception {
		Path data = ServerRun.platformData(dir);
		Path received = data.resolve("received/rest.txt");
		String online;
		// The ServerSocket l stays open only for the first server run, so that run is online and
		// the second is not.
		try (ServerRun.Platform p = new ServerRun.Platform(data); ServerSocket l = ServerRun.online()) {
			try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole", "-h" + p.url)) {
				s.get("/drm:DRMlogin?login=ana%40example.org&contrasena=ana-secret");
				online = s.get("/rest/users/me?x=a%20b").body();
				assertTrue(online.startsWith("{\"protocol\":\"users/me\",\"method\":\"GET\",\"params\":{\"x\":\"a b\""), online);
				assertTrue(Files.readString(received).contains("\"path\":\"/rest/users/me\""));
			}
			// Closing the listener before the restart makes the second server run offline.
			l.close();
			try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole", "-h" + p.url)) {
				assertEquals(online, s.get("/rest/users/me?x=a%20b").body());
				// Only the exact request that was forwarded earlier has a kept answer; a different
				// query string gets 404.
				assertEquals(404, s.get("/rest/users/me?x=other").statusCode());
				// Still one line in rest.txt, so the offline calls never reached the platform.
				assertEquals(1, Files.readAllLines(received).size());
			}
		}
	}

	static HttpResponse<String> post(ServerRun s, String path, String form) throws Exception {
		return ServerRun.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.port + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * URL-encodes s as UTF-8 for use inside a form body or query.
	 */
	static String enc(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
