/*
 * Stores files under the running server's .offline folder and fetches them over HTTP. Pages and
 * uploads are encrypted with EncManager first and must come back as plain text. The tests cover
 * byte ranges and If-Modified-Since, a not-found page that escapes the requested path, and
 * Last-Modified under concurrent requests. Each test writes its files after ServerRun.start, into
 * the same folder the server uses as its work folder.
 */
package com.pelvilio.drm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelvilio.drm.enc.EncManager;
import com.pelvilio.drm.util.FileUtils;

/** Content kept encrypted under the root (.offline/) at its hashed path, served decrypted. */
class ServerFilesTest {

	@Test
	void storedPageIsServedDecryptedWithRangesAndNotModified(@TempDir Path dir) throws Exception {
		String text = "<p>Lesson five, offline</p>";
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			// /LMS/clases2.php?idclase=5 is kept as /LMS/clases2_idclase_5.htm, hashed into /xx/yy/<rest>.htm
			String h = FileUtils.hashPath("/LMS/clases2_idclase_5.htm");
			// The stored path uses hash characters 0-1 and 2-3 as two folder levels, and the
			// characters from index 7 onward as the file name. Characters 4-6 are skipped. For a
			// hash "abcdefghij", the file is .offline/ab/cd/hij.htm.
			Path file = dir.resolve(".offline/" + h.substring(0, 2) + "/" + h.substring(2, 4) + "/" + h.substring(7) + ".htm");
			Files.createDirectories(file.getParent());
			// The server should return the plain text for the page request below, so the file
			// holds only the encrypted form.
			EncManager.getInstance().encrypt(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
					new FileOutputStream(file.toFile()));

			String page = "/LMS/clases2.php?idclase=5";
			var full = s.get(page);
			assertEquals(200, full.statusCode());
			assertEquals(text, full.body());

			// The range 3-8 is inclusive: six bytes, which Java's end-exclusive substring(3, 9)
			// picks. The text is ASCII, so the total in Content-Range equals text.length().
			var part = s.get(page, "Range", "bytes=3-8");
			assertEquals(206, part.statusCode());
			assertEquals("bytes 3-8/" + text.length(), part.headers().firstValue("Content-Range").orElse(""));
			assertEquals(text.substring(3, 9), part.body());

			// Sending back the Last-Modified value from the full response as If-Modified-Since
			// must give 304 with no body.
			String lastModified = full.headers().firstValue("Last-Modified").orElseThrow();
			assertEquals(304, s.get(page, "If-Modified-Since", lastModified).statusCode());
		}
	}

	/** A user upload kept at the path its offp parameter names, asked for with another parameter holding '&'. */
	@Test
	void userUploadIsServedFromItsOffpPath(@TempDir Path dir) throws Exception {
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			// The file sits under useruploads2/17, while the URL path says useruploads/ID/abc/17.
			// Only the offp value 17/qa.txt points at it.
			Path file = Files.createDirectories(dir.resolve(".offline/useruploads2/17")).resolve("qa.txt");
			EncManager.getInstance().encrypt(new ByteArrayInputStream("Preguntas".getBytes(StandardCharsets.UTF_8)),
					new FileOutputStream(file.toFile()));
			// Q%26A decodes to Q&A. The & inside the file value must not split the query, or offp
			// would not be read as 17/qa.txt.
			var r = s.get("/useruploads/ID/abc/17/qa.txt?file=Q%26A.txt&offp=17/qa.txt");
			assertEquals(200, r.statusCode());
			assertEquals("Preguntas", r.body());
		}
	}

	/** Offline, a user upload not kept locally is answered with a not-found page naming its path as text. */
	@Test
	void missingFileIsNamedAsTextInTheNotFoundPage(@TempDir Path dir) throws Exception {
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			// The path decodes to /17/Q&A <borrador>.txt. It must appear HTML-escaped in the page,
			// so &, < and > become &amp;, &lt; and &gt;.
			var r = s.get("/useruploads/ID/abc/17/Q%26A%20%3Cborrador%3E.txt");
			assertEquals(404, r.statusCode());
			assertTrue(r.body().contains("/17/Q&amp;A &lt;borrador&gt;.txt<hr>"), r.body());
		}
	}

	/** Files asked for side by side each carry their own Last-Modified. */
	@Test
	void concurrentRequestsGetTheirOwnLastModified(@TempDir Path dir) throws Exception {
		try (ServerRun s = ServerRun.start(dir, ServerRun.freePort(), "-logconsole")) {
			List<String> paths = new ArrayList<>(), dates = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				Path f = Files.writeString(Files.createDirectories(dir.resolve(".offline/blink")).resolve(i + ".txt"), "" + i);
				// The times differ by i times 40,000,000,000 ms (about 463 days) plus i times
				// 3,661,000 ms (1 h 1 min 1 s). Any two of the four therefore differ in day, hour,
				// minute and second. For example, file 1 gets 1340003661000.
				Files.setLastModifiedTime(f, FileTime.fromMillis(1300000000000L + i * 40000000000L + i * 3661000L));
				paths.add("/blink/" + i + ".txt");
				// The expected date for each file comes from a single request made before any
				// concurrency.
				dates.add(s.get(paths.get(i)).headers().firstValue("Last-Modified").orElseThrow());
			}
			ExecutorService pool = Executors.newFixedThreadPool(16);
			List<Future<String>> answers = new ArrayList<>();
			// 1600 requests on 16 threads, 400 per file. Request i asks for path i % 4, so its
			// answer is compared with dates.get(i % 4).
			for (int i = 0; i < 1600; i++) {
				String path = paths.get(i % 4);
				answers.add(pool.submit(() -> s.get(path).headers().firstValue("Last-Modified").orElse("")));
			}
			List<String> wrong = new ArrayList<>();
			for (int i = 0; i < answers.size(); i++) {
				// Future.get waits for each answer and rethrows a failed request as
				// ExecutionException.
				if (!answers.get(i).get().equals(dates.get(i % 4)))
					wrong.add(paths.get(i % 4) + ": " + answers.get(i).get());
			}
			pool.shutdown();
			// Comparing with an empty list prints every mismatch at once, not just the first.
			assertEquals(List.of(), wrong, "expected " + dates);
		}
	}
}
