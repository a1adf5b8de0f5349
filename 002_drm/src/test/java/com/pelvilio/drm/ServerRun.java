/*
 * Starts the packaged server jar in a separate JVM with its working directory set to a test
 * folder. It passes a hosts file and an online-check host so that name lookups and the online
 * check stay on 127.0.0.1. start returns only after the port accepts a connection. After that, get
 * sends requests and close ends the process. Further helpers copy example data, start a second
 * Java process from the stubs folder, hold port 53 to make the server see itself online, and poll
 * a condition.
 */
package com.pelvilio.drm;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: starts the packaged bldrm.jar as the README does, in a scratch working directory, with every host
 * name that the code calls mapped to 127.0.0.1 and the online check pointed at 127.0.0.1 (offline unless something
 * listens there).
 */
public class ServerRun implements AutoCloseable {

	/**
	 * The java binary of the JVM running the tests, so the server runs on the same runtime.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * The path resolves against the current directory, so tests must run from the module folder
	 * that holds target/bldrm.jar.
	 */
	public static final String JAR = Path.of("target/bldrm.jar").toAbsolutePath().toString();
	/**
	 * The client never follows redirects, so tests see 301 codes and Location headers themselves.
	 */
	static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	public final Path dir;
	public final int port;
	public final Process process;

	ServerRun(Path dir, int port, Process process) {
		this.dir = dir;
		this.port = port;
		this.process = process;
	}

	/** A hosts file mapping the names that the code calls to 127.0.0.1. */
	public static Path hostsFile(Path dir) throws IOException {
		// Each start writes dir/hosts again; the server JVM reads it through jdk.net.hosts.file.
		return Files.writeString(dir.resolve("hosts"), "127.0.0.1 www.eduportal.example www.edu-platform.example"
				+ " portal-es.example portal-ca.example portal-va.example portal-eu.example\n");
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system choose a port. The socket is closed before returning, so the port
		// is free at that moment but not reserved.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** java -jar bldrm.jar -p<port> args..., in dir, output in dir/out.txt; returns once the port answers. */
	public static ServerRun start(Path dir, int port, String... args) throws Exception {
		return start(dir, port, List.of(), args);
	}

	public static ServerRun start(Path dir, int port, List<String> jvmArgs, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(JAVA, "-Djava.awt.headless=true",
				"-Djdk.net.hosts.file=" + hostsFile(dir), "-Ddrm.onlineCheckHost=127.0.0.1"));
		cmd.addAll(jvmArgs);
		cmd.addAll(List.of("-jar", JAR, "-p" + port));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, and both go to dir/out.txt. The working directory is dir,
		// which is where tests look for .offline and log.txt.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		ServerRun run = new ServerRun(dir, port, p);
		run.awaitPort(port);
		return run;
	}

	void awaitPort(int port) throws Exception {
		// Retries every 100 ms for up to 30 s. If the process has ended in the meantime, it fails
		// at once and puts out.txt in the message.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// The probe connection is closed straight away without sending anything. A listener
			// already on the port sees it as an empty connection.
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (!process.isAlive())
					throw new IllegalStateException("server ended: " + Files.readString(dir.resolve("out.txt")));
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not bind " + port);
	}

	public HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		// headers come as name, value pairs; the builder rejects an odd count.
		if (headers.length > 0)
			b.headers(headers);
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public boolean waitForExit(int seconds) throws InterruptedException {
		// true if the process ended within the time, false if it is still running.
		return process.waitFor(seconds, TimeUnit.SECONDS);
	}

	public String output() throws IOException {
		return Files.readString(dir.resolve("out.txt"));
	}

	@Override
	public void close() throws Exception {
		// destroy asks for normal termination. A process still alive after 10 s is killed forcibly
		// and waited for.
		process.destroy();
		if (!process.waitFor(10, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
	}

	/**
	 * Resolved from the module folder, this is the sibling stubs/platform folder.
	 */
	static final Path STUB = Path.of("../stubs/platform").toAbsolutePath();

	/** A scratch copy of the platform stand-in's example data, in dir/platform. */
	public static Path platformData(Path dir) throws IOException {
		Path data = dir.resolve("platform");
		// Files.walk yields the example folder itself first and each folder before its contents.
		// The first copy (empty relative path) creates data as an empty folder, and later copies
		// fill it.
		try (Stream<Path> all = Files.walk(STUB.resolve("example"))) {
			for (Path f : (Iterable<Path>) all::iterator)
				Files.copy(f, data.resolve(STUB.resolve("example").relativize(f).toString()));
		}
		return data;
	}

	/** Something listening on 127.0.0.1:53 makes the server's online check succeed (waits while another run holds it). */
	public static ServerSocket online() throws Exception {
		// Address reuse is set before bind, so a socket left over from an earlier run does not
		// block it. await retries the bind every 200 ms while another holder still has the port.
		ServerSocket l = new ServerSocket();
		l.setReuseAddress(true);
		await(() -> {
			try {
				l.bind(new InetSocketAddress("127.0.0.1", 53));
				return true;
			} catch (BindException e) {
				return false;
			}
		});
		return l;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * c is checked before the deadline on each pass, so a slow condition still gets one last
	 * check. Exceptions from ok() propagate unchanged, and after 30 s the method throws
	 * AssertionError.
	 */
	public static void await(Check c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(200);
		}
	}

	/** The platform stand-in (stubs/platform) as a subprocess on a free port. */
	public static class Platform implements AutoCloseable {
		final Process process;
		final String url;

		Platform(Path data) throws Exception {
			int port = freePort();
			url = "http://127.0.0.1:" + port;
			// Runs the .java source file directly with the data folder and port as arguments. Its
			// output goes to stub.txt beside the data folder.
			process = new ProcessBuilder(List.of(JAVA, STUB.resolve("PlatformStub.java").toString(), data.toString(), "" + port))
					.redirectErrorStream(true).redirectOutput(data.resolveSibling("stub.txt").toFile()).start();
			// Readiness is judged from the output file, polled until the ready text appears.
			await(() -> Files.readString(data.resolveSibling("stub.txt")).contains("stand-in on"));
		}

		@Override
		public void close() throws Exception {
			process.destroy();
			// Waits for the process to end, with no time limit.
			process.waitFor();
		}
	}
}
