/*
 * Serves one text file from a local HttpServer and downloads it with Downloader.downloadFileTo
 * against an MD5 that does not match the served bytes. It checks that the call throws and that the
 * file already on disk keeps its earlier content.
 */
package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelvilio.drm.http.Downloader;
import com.sun.net.httpserver.HttpServer;

/** Downloader called directly, against a page served on 127.0.0.1. */
class DownloaderTest {

	@Test
	void aFileThatFailsItsChecksumLeavesTheOldCopy(@TempDir Path dir) throws Exception {
		// Port 0 lets the system choose a free port, which is read back with getAddress when
		// building the URL.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/guia.txt", x -> {
			byte[] b = "Guia nueva".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		site.start();
		try {
			Path guide = Files.writeString(dir.resolve("guia.txt"), "Guia anterior");
			// The MD5 is taken from text other than the served text, so the downloaded bytes
			// cannot match it.
			String listed = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("Guia publicada".getBytes(StandardCharsets.UTF_8)));
			assertThrows(Exception.class, () -> Downloader.downloadFileTo("http://127.0.0.1:" + site.getAddress().getPort() + "/guia.txt",
					5, guide.toString(), null, listed));
			// The failed check must not have overwritten the existing file.
			assertEquals("Guia anterior", Files.readString(guide));
		} finally {
			site.stop(0);
		}
	}
}
