// Stand-in for the launchers' update servers (003: https://downloads.vendor.example/installers/offlineapp_espaceerpi/,
// 004: https://www.edu-portal.example/installers/appoffline/), listening on 127.0.0.1 only.
//   java stubs/update/UpdateServer.java <folder> <version> [port, default 443] [nohash]
// <folder> holds the bldrm.jar to hand out. At its start it makes a key pair and a certificate for both host names
// with keytool (<folder>/server.p12) and writes that certificate as a truststore to <folder>/truststore.jks
// (for -Djavax.net.ssl.trustStore). It computes the MD5 of <folder>/bldrm.jar once, at its start, and answers
//   GET .../version.json  {"version":<version>,"url":"https://<host asked>/.../bldrm.jar","hash":<that MD5>} (no "hash" with nohash)
//   GET .../bldrm.jar     <folder>/bldrm.jar as it is at the time of the request
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

	static final String[] HOSTS = {"downloads.vendor.example", "www.edu-portal.example"};
	static final String PASS = "changeit";

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[0]).toAbsolutePath();
		String version = args[1];
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		Path jar = dir.resolve("bldrm.jar"), ks = dir.resolve("server.p12"), cer = dir.resolve("server.cer"), ts = dir.resolve("truststore.jks");
		for (Path p : List.of(ks, cer, ts))
			Files.deleteIfExists(p);
		keytool("-genkeypair", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOSTS[0],
				"-ext", "SAN=dns:" + String.join(",dns:", HOSTS), "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", PASS);
		keytool("-exportcert", "-alias", "update", "-keystore", ks.toString(), "-storepass", PASS, "-file", cer.toString());
		keytool("-importcert", "-noprompt", "-alias", "update", "-file", cer.toString(), "-storetype", "JKS", "-keystore", ts.toString(), "-storepass", PASS);

		String hash = "";
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(jar)))
			hash += String.format("%02x", b);
		final String hashField = args.length > 3 && args[3].equals("nohash") ? "" : ",\"hash\":\"" + hash + "\"";

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks)) {
			keys.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			String host = ex.getRequestHeaders().getFirst("Host"), path = ex.getRequestURI().getPath();
			System.out.println(ex.getRequestMethod() + " https://" + host + path);
			byte[] body = null;
			if (path.endsWith("/version.json")) {
				String url = "https://" + host + path.substring(0, path.lastIndexOf('/')) + "/bldrm.jar";
				body = ("{\"version\":\"" + version + "\",\"url\":\"" + url + "\"" + hashField + "}").getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/bldrm.jar")) {
				body = Files.readAllBytes(jar);
			}
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		System.out.println("ready on 127.0.0.1:" + port + " for " + String.join(", ", HOSTS) + "; truststore " + ts);
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + out);
	}
}
