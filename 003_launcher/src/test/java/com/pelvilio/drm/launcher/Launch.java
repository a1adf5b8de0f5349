package com.pelvilio.drm.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

/** Test helpers: run the packaged launcher, a dialog clicker and the update stand-in as subprocesses. */
public class Launch {

	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/** Run from a module's folder: that module's packaged jar. */
	public static final String JAR = Path.of("target/launcher.jar").toAbsolutePath().toString();

	public record Result(int code, String out) {}

	/** java <args> in dir; stdout and stderr together, read as Latin-1. */
	public static Result java(Path dir, String... args) throws Exception {
		return java(JAVA, dir, args);
	}

	/** The same with the java binary given. */
	public static Result java(String java, Path dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(java));
		cmd.addAll(List.of(args));
		File log = File.createTempFile("out", ".txt");
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly().waitFor();
		String out = Files.readString(log.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(ended, out);
		return new Result(p.exitValue(), out);
	}

	/** Runs main class cls in dir under DialogClicker, which clicks button n of its first dialog; user.home is dir/home. */
	public static Result clicking(Path dir, int n, String cls, String... args) throws Exception {
		return clicking(JAVA, dir, n, cls, args);
	}

	/** The same with the java binary given. */
	public static Result clicking(String java, Path dir, int n, String cls, String... args) throws Exception {
		String tests = Path.of(DialogClicker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		List<String> all = new ArrayList<>(List.of("-Duser.home=" + dir.resolve("home"), "-Duser.language=en",
				"-cp", JAR + File.pathSeparator + tests, DialogClicker.class.getName(), "" + n, cls));
		all.addAll(List.of(args));
		return java(java, dir, all.toArray(new String[0]));
	}

	/** The java binary of a JDK 20 or later (there Thread.stop throws) beside the running one, or null. */
	public static String newerJava() throws Exception {
		try (Stream<Path> jdks = Files.list(Path.of(System.getProperty("java.home")).getParent())) {
			return jdks.filter(j -> feature(j) >= 20 && Files.isExecutable(j.resolve("bin/java"))).map(j -> j.resolve("bin/java").toString()).findFirst().orElse(null);
		}
	}

	static int feature(Path jdk) {
		try {
			for (String line : Files.readAllLines(jdk.resolve("release")))
				if (line.startsWith("JAVA_VERSION=\""))
					return Runtime.Version.parse(line.substring(14, line.length() - 1)).feature();
		} catch (Exception e) {
		}
		return 0;
	}

	/** The text of the button DialogClicker clicked in dir. */
	public static String clicked(Path dir) throws Exception {
		return Files.readString(dir.resolve("clicked.txt"), StandardCharsets.UTF_8);
	}

	/** Writes a bldrm.jar whose com.pelvilio.drm.DRMServer writes tag into started.txt in the working directory. */
	public static void serverJar(Path jar, String tag) throws Exception {
		Path src = Files.createTempDirectory("drm").resolve("DRMServer.java");
		Files.writeString(src, "package com.pelvilio.drm; public class DRMServer { public static void main(String[] a) throws Exception {"
				+ " java.nio.file.Files.write(java.nio.file.Paths.get(\"started.txt\"), \"" + tag + "\".getBytes()); } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.toString()));
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("com/pelvilio/drm/DRMServer.class"));
			out.write(Files.readAllBytes(src.resolveSibling("DRMServer.class")));
		}
	}

	/** Starts stubs/update/UpdateServer.java on port 443 for folder (more: its further arguments) and waits until it is ready. */
	public static Process updateServer(Path folder, String version, String... more) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(JAVA, Path.of("../stubs/update/UpdateServer.java").toString(), folder.toString(), version, "443"));
		cmd.addAll(List.of(more));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.startsWith("ready"))
			System.out.println(line);
		assertTrue(line != null, "update stand-in did not start");
		return p;
	}

	public static void stop(Process p) throws Exception {
		p.destroy();
		p.waitFor();
	}

	/** java -jar launcher.jar <args> in dir, the launchers' hosts mapped to 127.0.0.1, the certificate of a stand-in
	 *  started on folder trusted. */
	public static Result launcher(Path dir, Path folder, String... args) throws Exception {
		Path hosts = Files.writeString(folder.resolve("hosts"), "127.0.0.1 downloads.vendor.example www.edu-portal.example portal.customer.example\n");
		List<String> all = new ArrayList<>(List.of("-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + folder.resolve("truststore.jks"), "-jar", JAR));
		all.addAll(List.of(args));
		return java(dir, all.toArray(new String[0]));
	}
}
