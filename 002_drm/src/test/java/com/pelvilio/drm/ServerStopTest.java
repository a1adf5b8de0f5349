/*
 * Covers three ways a server stops: DRMexit with the session key from its log, a kill file in its
 * work folder, and meeting another process on its start port. That last case sends the other
 * process an exit request and then moves to the next port. Each test waits for the process to end,
 * or for the new port to open, rather than sleeping a fixed time.
 */
package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelvilio.drm.enc.EncManager;

/** The ways a server ends or makes way: DRMexit, the kill file, a busy port. */
class ServerStopTest {

	/** Without -logconsole the log goes encrypted to log.txt; the session key it prints lets DRMexit through. */
	@Test
	void exitNeedsTheSessionKeyPrintedInTheEncryptedLog(@TempDir Path dir) throws Exception {
		// Without -logconsole, the log goes to log.txt in the work folder, written encrypted.
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-idcurso-12-34")) {
			byte[] raw = Files.readAllBytes(dir.resolve("log.txt"));
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			EncManager.getInstance().decrypt(new FileInputStream(dir.resolve("log.txt").toFile()), plain);
			String log = plain.toString(StandardCharsets.UTF_8);
			// Latin-1 maps every byte to one character, so this checks the raw encrypted file for
			// the plain label.
			assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("APP IDENTIFICATION"));
			assertTrue(log.contains("Iniciar servidor en puerto " + s.port), log);
			// \S+ takes the key up to the first whitespace after the label.
			Matcher key = Pattern.compile("APP IDENTIFICATION:(\\S+)").matcher(log);
			assertTrue(key.find(), log);

			// A wrong key, and the right key with an extra subname, both leave the server running.
			// The one-second wait must time out, and status must still answer.
			s.get("/drm:DRMexit?identification=wrong");
			s.get("/drm:DRMexit?identification=" + key.group(1) + "&subname=other");
			assertFalse(s.waitForExit(1));
			assertEquals(200, s.get("/drm:DRMstatus").statusCode());

			// Only the key on its own ends the server. The response is sent before the process
			// exits.
			var r = s.get("/drm:DRMexit?identification=" + key.group(1));
			assertTrue(r.body().startsWith("<body>"), r.body());
			assertTrue(s.waitForExit(20));
		}
	}

	@Test
	void killFileInTheWorkFolderStopsIt(@TempDir Path dir) throws Exception {
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			// An empty file is enough; the server deletes it as it stops.
			Files.writeString(dir.resolve(".offline/kill"), "");
			assertTrue(s.waitForExit(30));
			assertFalse(Files.exists(dir.resolve(".offline/kill")));
		}
	}

	/** A busy start port is asked to exit, then after 4 s the next port is taken. */
	@Test
	void busyPortAsksItToExitThenTakesTheNext(@TempDir Path dir) throws Exception {
		int p = ServerRun.freePort();
		// held takes the port before the server starts. ServerRun's probe connects to held, so
		// start returns at once.
		try (ServerSocket held = new ServerSocket(p); ServerRun s = ServerRun.start(dir, p, "-logconsole")) {
			held.setSoTimeout(30000);
			String request = null;
			// The probe sends nothing, so readLine returns null and the loop waits for the next
			// connection, which carries the server's request line.
			while (request == null) { // the first connection is ServerRun's own port probe
				try (Socket c = held.accept()) {
					request = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
					// A minimal HTTP/1.0 reply lets the server's exit request finish. held keeps
					// the port bound, so the server has to move to p + 1.
					c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				}
			}
			assertTrue(request.startsWith("GET /drm:DRMexit?identification="), request);
			s.awaitPort(p + 1);
			assertTrue(s.output().contains("Iniciar servidor en puerto " + (p + 1)), s.output());
		}
	}
}
