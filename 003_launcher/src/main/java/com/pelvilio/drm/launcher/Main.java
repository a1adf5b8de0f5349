/*
 * Launches the main application from a local jar, first updating that jar when the server
 * advertises a newer version. main clears the resources folder, parses flags, reads the installed
 * version and picks an HTTP proxy into shared state that download then uses. If the descriptor's
 * version is newer, it downloads the jar to a temporary file, checks its MD5, swaps it in and
 * records the new version. When the swap is blocked, it asks a running instance on a local port to
 * exit. Update failures are only logged. The jar is then loaded in a child class loader, and its
 * main runs with the same arguments.
 */
package com.pelvilio.drm.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class Main {

	/**
	 * Shared with download. It stays direct unless main finds an HTTP proxy for serverUrl.
	 */
	private static Proxy proxy = Proxy.NO_PROXY;
	/**
	 * Used only to choose the proxy. The -h flag replaces it.
	 */
	private static String serverUrl="https://portal.customer.example";
    /**
     * Cleared by the -nuj flag, which skips the whole update step.
     */
    private static boolean updateEnabled=true;
    /**
     * Installed version from the version file, "0" when that file is absent.
     */
    private static String currentVersion;
	
	public static void main(String[] args) {

        // Deletes the entries directly inside resources, then the folder. File.delete removes a
        // directory only when it is empty.
        File destino = new File("resources");
        if (destino.exists()){
            for(File f:destino.listFiles()){
                f.delete();
            }
            destino.delete();
        }
        
        for(int i=0;i<args.length;i++){
            if(args[i].startsWith("-h")){
                serverUrl=args[i].substring(2);
            }
            if(args[i].startsWith("-nuj")){
                updateEnabled=false;
            }
        }
		
        currentVersion=readVersion("bldrm.version");
        System.out.println("version: "+currentVersion);
        
		// Lets the default ProxySelector use the operating system's proxy settings, so it must be
		// set before select runs below.
		System.setProperty("java.net.useSystemProxies","true");
		
		// Default connect and read timeouts in milliseconds for the JDK network clients.
		System.setProperty("sun.net.client.defaultConnectTimeout", "15000");
		System.setProperty("sun.net.client.defaultReadTimeout", "20000");
		
		/*
		 * Obtenemos el proxy para conectar al servidor web
		 */
		try{
			// When several HTTP proxies are returned, the last one wins. Non-HTTP entries such as
			// DIRECT are ignored.
			List<Proxy> proxies = ProxySelector.getDefault().select(new URI(serverUrl));
			if(proxies!=null){
				for(Proxy p:proxies){
					if(p.type()==Proxy.Type.HTTP){
						System.out.println("Proxy: "+((InetSocketAddress)p.address()).getHostName()+" : "+((InetSocketAddress)p.address()).getPort());
						proxy=p;
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			proxy=Proxy.NO_PROXY;
		}

        /*
         * Actualizamos
         */
        update:
        if(updateEnabled){
            // The labeled block lets a hash mismatch jump straight to the launch step. Any
            // exception is caught and logged, so the existing jar is still launched.
            try{
                // The body is decoded with the platform charset and must be a JSON object with a
                // version string. url and hash are read only when an update is needed.
                JSONObject json=new JSONObject(new String(download(LauncherSettings.getVersionUrl(),null)));
                System.out.println("<--"+json.toString());

                String newVersion=json.getString("version");
                // Example: server "1.10.0" against installed "1.9.5" compares 10 with 9 as
                // numbers, so the update proceeds.
                if(compareVersions(newVersion,currentVersion)>0){
                    System.out.println("Nueva versiÃ³n disponible!");
                    File file=new File("bldrm.jar");
                    // The download goes to a separate file, so the current jar stays in place
                    // until the hash check passes.
                    File currentTemp=new File("JAR_FILE.download");
                    File old=new File("bldrm.jar.old");
                    // Clears any backup left by an earlier update so that renameTo can target this
                    // name.
                    old.delete();

                    String url=json.getString("url");
                    FileOutputStream fo=new FileOutputStream(currentTemp,false);
                    String targetHash="";
                    if(json.has("hash"))
                        targetHash=json.getString("hash");
                    download(url,fo);
                    fo.close();

                    if(targetHash!=null){
                        // computeMd5 yields lowercase hex, so the descriptor hash must use the
                        // same form to match.
                        String hash=computeMd5(currentTemp.getAbsolutePath());
                        if(!targetHash.equals(hash)){
                            System.out.println("Hash incorrecto "+targetHash+"|"+hash);
                            currentTemp.delete();
                            break update;
                        }
                    }

                    // The current jar is moved aside first. If that fails, a running instance is
                    // asked on port 8080 to exit, and the rename is retried once after three
                    // seconds.
                    boolean ok = !file.exists() || file.renameTo(old);
                    if(!ok){
                        requestExit(8080);
                        Thread.sleep(3000);
                        ok=file.renameTo(old);
                    }

                    // The version file is rewritten, e.g. "version=1.10.0", only once the new jar
                    // is in place. A failed swap keeps the old version recorded, so the update is
                    // tried again on the next start.
                    if(ok && currentTemp.renameTo(file)){
                        FileOutputStream fosProp=new FileOutputStream("bldrm.version",false);
                        fosProp.write(new StringBuilder("version=").append(newVersion).toString().getBytes());
                        fosProp.close();

                        System.out.println("Actualizado con Ã©xito");
                    }else{
                        System.out.println("Hubo un problema al actualizar");
                        // Puts the backup back over whatever is now at bldrm.jar.
                        if(old.exists()){
                            file.delete();
                            old.renameTo(file);
                        }
                    }

                }else{
                    System.out.println("Se tiene la Ãºltima versiÃ³n");
                }

            }catch(Exception e){
                System.out.println("Error actualizaciÃ³n "+e.getMessage());
            }
        }

        try {
            // The child URLClassLoader delegates to this launcher's loader first, so a class
            // present in both resolves to the parent's copy.
            File jarFile=new File("bldrm.jar");
            System.out.println("Load "+jarFile.toURI().toURL().toString());
            Class<?> classToLoad = Class.forName ("com.pelvilio.drm.DRMServer", true, new URLClassLoader(new URL[]{jarFile.toURI().toURL()},Main.class.getClassLoader()));
            Method method = classToLoad.getMethod ("main", new Class[] { String[].class });
            method.invoke (null, new Object[] { args });
        } catch (Exception ex) {
            showError("No se pudo lanzar la aplicaciÃ³n",ex);
        }
	}

	/**
	 * Reports only on the console: the message, then the stack trace.
	 */
	private static void showError(String message,Exception ex) {
		System.out.println(message);
		ex.printStackTrace();
	}
	
	/**
	 * Fetches url through the shared proxy and requires status 200. With fo null, the body is
	 * returned as bytes. Otherwise it is streamed into fo, which is closed, and null is returned.
	 * On failure, fo is closed and a new Exception carrying only the message is thrown.
	 */
	private static byte[] download(String url, OutputStream fo) throws Exception{
		HttpURLConnection huc=null;
		try{
			System.out.println("-->"+url);
			URL server = new URL(url);
		    huc = ((HttpURLConnection)server.openConnection(proxy));
	        huc.setUseCaches(false);
		    huc.setConnectTimeout(15000);
		    huc.setReadTimeout(30000);
		    huc.setAllowUserInteraction(false);
		    huc.setDoOutput(false);
		    huc.setDoInput(true);
		    huc.connect();
		    int status = huc.getResponseCode();
		    if(status!=HttpURLConnection.HTTP_OK){
		    	System.out.println("Respuesta incorrecta servidor: "+status);
		    	throw new Exception("Respuesta incorrecta servidor: "+status);
		    }
		    
		    // This is -1 when the server sends no length. It is only logged.
		    int contentLength=huc.getContentLength();
		    System.out.println("Bytes a descargar: "+contentLength);
		    
		    return copyStream(huc.getInputStream(),fo);
		}catch(Exception e){
			showError("Error conexiÃ³n",e);
			if(fo!=null)
				fo.close();
			throw new Exception("Error conexiÃ³n: "+e.getMessage());
		}finally{
			if(huc!=null)
				huc.disconnect();
		}
	}
	
	/**
	 * Copies in 1 KB chunks until end of stream and closes output but not input. With output null,
	 * it buffers in memory and returns the bytes; otherwise it returns null.
	 */
	private static byte[] copyStream(InputStream input, OutputStream output) throws IOException{
		ByteArrayOutputStream bytes=(output==null)?(new ByteArrayOutputStream()):null;
		if (output==null)
			output=bytes;
		byte[] buffer = new byte[1024];
		int bytesLeidos=0;
		while ((bytesLeidos = input.read(buffer))>=0) {
			output.write(buffer, 0, bytesLeidos);
        }
		output.close();
		if(bytes!=null)
			return bytes.toByteArray();
		else
			return null;
	}
	
	/**
	 * Sends a GET to an endpoint on the local machine. The status is only printed and errors are
	 * swallowed, so the caller always goes on to its retry.
	 */
	private static void requestExit(int port){
		try{
			String subName = "espaceerpi";
			String subNameFixed = subName.isEmpty() ? "%20" : subName;
			URL url = new URL("http://127.0.0.1:" + port + "/drm:DRMexit?subname=" + subNameFixed);
		    HttpURLConnection huc = (HttpURLConnection)url.openConnection();
		    huc.setConnectTimeout(15000);
		    huc.setReadTimeout(7000);
		    huc.connect();
		    int status = huc.getResponseCode();
		    System.out.println("exit: "+status);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the version key of a properties file. It returns "0" when the file is missing or
	 * unreadable, and null when the file exists without that key.
	 */
	private static String readVersion(String name){
		String version="0";

		try{
            File file=new File(name);
            if(file.exists()){
                Properties property=new Properties();
                FileInputStream fii=new FileInputStream(name);
                property.load(fii);
                version=property.getProperty("version");
                fii.close();
            }
		}catch(Exception e){
			System.out.println("No se pudo leer la versiÃ³n del software");
		}

        return version;
	}
	
	/**
	 * Hashes the file in 1 KB chunks and returns 32 lowercase hex digits. Adding 0x100 keeps
	 * leading zeros: byte 0x0a becomes 0x10a, printed as "10a", and substring(1) leaves "0a".
	 */
	private static String computeMd5(String path) throws IOException, NoSuchAlgorithmException{
		String md5 = "";
		byte[] buffer=new byte[1024];
		int leidos=0;
		FileInputStream fi = new FileInputStream(path);
	    MessageDigest messageDigest;
		messageDigest = MessageDigest.getInstance("MD5");
	    // read returns -1 at the end of the file, which ends the loop. A zero-length read just
	    // loops again.
	    do{
		     if ( ( leidos = fi.read(buffer)) > 0)
		         messageDigest.update(buffer, 0, leidos);
		 }while (leidos >= 0);
	    fi.close(); 
	    buffer = messageDigest.digest();
	    for (int i = 0; i < buffer.length; i++)
	     	md5+=Integer.toString((buffer[i] & 0xff) + 0x100, 16).substring(1);
	    return md5;
	}

	/**
	 * Compares dot-separated parts from left to right. If every shared part matches, the longer
	 * version is greater: "1.2.1" against "1.2" returns 1. Only the sign of the result is
	 * meaningful.
	 */
	private static int compareVersions(String a, String b){
		String[] pa=a.split("\\."), pb=b.split("\\.");
		for(int i=0;i<pa.length && i<pb.length;i++){
			// Parts that are both all digits compare as unbounded integers, so "10" beats "9".
			// Mixed parts such as "2a" fall back to string order.
			int c=(pa[i].matches("\\d+") && pb[i].matches("\\d+"))?new BigInteger(pa[i]).compareTo(new BigInteger(pb[i])):pa[i].compareTo(pb[i]);
			if(c!=0)
				return c;
		}
		return pa.length-pb.length;
	}
}
