/*
 * Self-updating launcher that clears a local "resources" folder, reads its switches and picks an
 * HTTP proxy that every fetch then uses. Unless updates are off, it compares bldrm.version with a
 * remote version document. A newer release is downloaded, checked against an MD5 hash and swapped
 * in for bldrm.jar, with the old jar kept as bldrm.jar.old. Whatever the update outcome, bldrm.jar
 * is then loaded and DRMServer.main runs with the same arguments.
 */
package com.pelvilio.drm.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class Main {

	
	private static Proxy proxy = Proxy.NO_PROXY;
	private static String serverUrl = "https://www.edu-portal.example";
	private static boolean checkUpdates = true;

	private static String currentVersion;

	public static void main(String[] args) {
		

		File resources = new File("resources");
		if(resources.exists()){
			for(File f : resources.listFiles()){
				f.delete();
			}
			resources.delete();
		}
		
		for(int i=0; i<args.length; i++){
			if(args[i].startsWith("-h")){
				serverUrl = args[i].substring(2);
			}
			if(args[i].startsWith("-nuj")){
				checkUpdates = false;
			}
		}
		
		
		// A missing file gives "0", so any remote version such as "1.0" counts as newer.
		currentVersion = readVersion("bldrm.version");
		System.out.println("version: "+currentVersion);
		
		System.setProperty("java.net.useSystemProxies","true");
		System.setProperty("sun.net.client.defaultConnectTimeout", "15000"); 
		System.setProperty("sun.net.client.defaultReadTimeout", "20000"); 
		
		try {
			List<Proxy> proxyList = ProxySelector.getDefault().select(new URI(serverUrl));
			if (proxyList != null) {
				for (Proxy p : proxyList) {
					if (p.type() == Proxy.Type.HTTP) {
						InetSocketAddress addr = (InetSocketAddress) p.address();
						System.out.println("Proxy: "+addr.getHostName()+" : "+addr.getPort());
						// The loop keeps overwriting, so the last HTTP proxy in the list wins.
						proxy = p;
						
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			proxy = Proxy.NO_PROXY;
		}
		
		
		
		if(checkUpdates)
		update:
		try{
			// The labeled try lets a failed hash check jump straight to the launch below; any
			// exception here is only printed and the installed jar still starts.
			byte data[] = fetch(LauncherSettings.getVersionUrl(),null);
			JSONObject versionJson = new JSONObject(new String(data));
			System.out.println("<--"+versionJson.toString());

			if(compareVersions(versionJson.getString("version"),currentVersion)>0){

				System.out.println("Nueva versiÃ³n disponible!");
				File appJar  = new File("bldrm.jar");
				File newApp = new File("JAR_FILE.download");
				File lastApp = new File("bldrm.jar.old");
				lastApp.delete();
				String urlDownload = versionJson.getString("url");


				FileOutputStream fOS = new FileOutputStream(newApp,false);

				// Without "hash" this stays empty, which never equals the 32-character digest
				// below, so the download is discarded.
				String targetHash = "";
				if(versionJson.has("hash")){
					targetHash = versionJson.getString("hash");
				}

				fetch(urlDownload,fOS);

				fOS.close();


				if(targetHash!=null){
					FileInputStream fis = new FileInputStream(newApp.getAbsolutePath());

					byte[] buffer = new byte[1024];
					MessageDigest complete = MessageDigest.getInstance("MD5");
					int numRead;
					do {
						numRead = fis.read(buffer);
						if (numRead > 0) {
							complete.update(buffer, 0, numRead);
						}
					} while (numRead >= 0);

					fis.close();


					byte[] md5 = complete.digest();


					String result = "";

					for (int i=0; i < md5.length; i++) {
						// Adding 0x100 forces three hex digits and substring(1) keeps two, so byte
						// 0x0a becomes "10a" then "0a"; the remote hash must be lowercase hex.
						result += Integer.toString( ( md5[i] & 0xff ) + 0x100, 16).substring( 1 );
					}

					String hash = result;

					if(!targetHash.equals(hash)){
						System.out.println("Hash incorrecto "+targetHash+"|"+hash);
						newApp.delete();

						// Skip the update but still launch the installed application
						break update;
					}
				}


				// A missing jar counts as success. Otherwise, if the rename fails, the local
				// server on port 8080 is asked to exit and the rename is retried after three
				// seconds.
				boolean success = !appJar.exists() || appJar.renameTo(lastApp);

				if(!success){

					requestExit(8080);

					Thread.sleep(3000);
					success = appJar.renameTo(lastApp);
				}
				success = success && newApp.renameTo(appJar);
				if(success){
					FileOutputStream vFS = new FileOutputStream("bldrm.version",false);

					// Written as "version=..." so readVersion reads it on the next start.
					vFS.write("version=".concat(versionJson.getString("version")).getBytes());
					vFS.close();

					System.out.println("Actualizado con Ã©xito");

				}
				else{
					System.out.println("Hubo un problema al actualizar");
					if(lastApp.exists()){
						appJar.delete();
						lastApp.renameTo(appJar);
					}
				}
			}
			else{
				System.out.println("Se tiene la Ãºltima versiÃ³n");

			}

		}catch(Exception e){
			System.out.println("Error actualizaciÃ³n "+e.getMessage());

		}

		try {
			URL jar = new File("bldrm.jar").toURI().toURL();
			System.out.println("Load "+jar.toString());

			// The cast to Object passes args as the single String[] parameter instead of spreading
			// it as varargs.
			URLClassLoader cl = new URLClassLoader(new URL[]{jar}, Main.class.getClassLoader());
			Class drmClass = Class.forName("com.pelvilio.drm.DRMServer", true, cl);
	        Method main = drmClass.getMethod("main", String[].class);
	        main.invoke(null, (Object)args); 
		} catch (Exception e) {
			reportError("No se pudo lanzar la aplicaciÃ³n",e);

		} 

	}
	private static void reportError(String msg, Exception e) {
		System.out.println(msg);
		e.printStackTrace();
	}


	/**
	 * With os null the body is buffered and returned; otherwise it is streamed into os, which is
	 * closed on success or failure, and null is returned. Non-200 statuses and I/O errors are
	 * logged and rethrown.
	 */
	private static byte[] fetch(String surl, OutputStream os) throws Exception{
		ByteArrayOutputStream baOs = null;
		InputStream is = null;
		HttpURLConnection conn =  null;


		try{
			System.out.println("-->"+surl);

			URL url = new URL(surl);
			conn = (HttpURLConnection) url.openConnection(proxy);  



			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setAllowUserInteraction(false);
			conn.setDoOutput(false);
			conn.setDoInput(true);

			conn.connect();

			int statusCode = conn.getResponseCode();

			if (statusCode != HttpURLConnection.HTTP_OK) {  
				System.out.println("Respuesta incorrecta servidor: "+statusCode);

				throw new Exception("Respuesta incorrecta servidor: "+statusCode);
			}

			// May be -1 when no length is sent; it is only logged and reading continues to end of
			// stream.
			int tamano = conn.getContentLength();



			System.out.println("Bytes a descargar: "+tamano);

			is = conn.getInputStream();
			OutputStream oS = os;

			if(os == null) oS = baOs = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int nLecturaActual  = 0;


			while ((nLecturaActual = is.read(buffer)) >= 0) {
				oS.write(buffer,0,nLecturaActual);
			}     
			oS.close();
			if(os==null)
				return baOs.toByteArray();
			else return null;

		}catch(Exception e){
			reportError("Error conexiÃ³n",e);
			if(os != null) os.close();
			throw new Exception("Error conexiÃ³n: "+e.getMessage());
		}finally{
			if(conn != null) conn.disconnect();
		}
	}

	private static void requestExit(int port) {
		int responseCode = 0;
		int timeout = 15000;
		try {
			boolean emptySubName = true;
			String subNameFixed = emptySubName?"%20":"";
			// emptySubName is always true, so subname is sent as an encoded space.
			URL url = new URL("http://127.0.0.1:"+port+"/drm"+":DRMexit?subname="+subNameFixed);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(7000);
			connection.connect();
			// Failures are printed and swallowed, so the caller just waits and retries the rename.
			responseCode = connection.getResponseCode();
			System.out.println ("exit: "+responseCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "0" if the file is absent or unreadable; a file lacking the key yields null, which
	 * makes compareVersions throw inside the update try.
	 */
	private static String readVersion(String name){
		String version = "0";

		try {
			File file = new File(name);

			if(file.exists()){
				Properties pConfig = new Properties();
				FileInputStream jIS = new FileInputStream(name);
				pConfig.load(jIS);




				version = pConfig.getProperty("version");

				jIS.close();
			}

		} catch (Exception e) {
			System.out.println("No se pudo leer la versiÃ³n del software");
		}
		return version;
	}

	/**
	 * Compares dot-separated parts in order, numerically (BigInteger) when both are digits,
	 * lexically otherwise; with equal shared parts the longer wins, e.g. "1.10" vs "1.9" is
	 * positive, "1.2" vs "1.2.0" is -1.
	 */
	private static int compareVersions(String a, String b){
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for(int i=0; i<pa.length && i<pb.length; i++){
			int c = (pa[i].matches("\\d+") && pb[i].matches("\\d+")) ? new BigInteger(pa[i]).compareTo(new BigInteger(pb[i])) : pa[i].compareTo(pb[i]);
			if(c != 0)
				return c;
		}
		return pa.length - pb.length;
	}

}
