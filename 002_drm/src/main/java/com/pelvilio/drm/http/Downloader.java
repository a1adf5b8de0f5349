package com.pelvilio.drm.http;

import com.pelvilio.drm.common.DownloadException;
import com.pelvilio.drm.handler.SFileUploadData;
import com.pelvilio.drm.progress.ProgressReporter;
import com.pelvilio.drm.util.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class Downloader {

	/** Las descargas estan activas
	 * 
	 */
	private static volatile boolean enabled = true;

	/** Descargas activas
	 * 
	 */
	private static final Set<Downloader> activeDownloads = ConcurrentHashMap.newKeySet();
	private static final Semaphore lock = new Semaphore(1, true);
	
	/** Parametros de operaci√≥n
	 * 
	 */
	private DownloadRequest request = null;
	private HttpURLConnection connection = null;
	private boolean finished = false;
	private volatile boolean cancelled = false;
	private DownloadResponse result = null;
	private InputStream input = null;
	private OutputStream output = null;
	private Thread worker = null;
	private Exception error;

	private Downloader(DownloadRequest r) {
		request = r;
	}


	
	private static Downloader register(DownloadRequest r) throws DownloadException {
		Downloader d = new Downloader(r);

		try {
			lock.acquire();
		} catch (InterruptedException e) {
			throw new DownloadException(DownloadException.THREAD_CLOSED, "Descarga abortada " + maskPassword(r.url));
		}

		if(!enabled && !r.forced) {
			lock.release();
			// No se acepta descarga sin forzar
			throw new DownloadException(DownloadException.THREAD_CLOSED, "Descarga abortada " + maskPassword(r.url));
		}
		
		Downloader.activeDownloads.add(d);
		lock.release();
		return d;
	}
	
	public static void cancelAll() {
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			return;
		}
		
		// Para cada descarga; cambiar los parametros a cancelar
		HashSet<Downloader> copia = new HashSet<Downloader>(Downloader.activeDownloads);
		for(Downloader d: copia) {
			d.cancelled = true;
			
			try {
				d.cleanup();
			} catch(Exception x) {
				// No hacer nada
			}
		}

		lock.release();
	}
	
	public static void setEnabled(boolean value) {
		enabled = value;
	}
	
	/** Verificar si continuar o cancelar la descarga
	 * 
	 * @return
	 */
	private boolean canContinue() {
		// Si no esta habilitado API; detener y esta descarga no es forzada
		if(!enabled && !request.forced)
			return false;
		
		return true;
	}


	
	/**
	 * Descargar archivo como texto
	 * 
	 * @param uri
	 * @param timeout
	 * @return
	 */
	public static String fetchText(String uri, int timeout) throws DownloadException {		
		// Bloquea mientras se espera por la descarga finalice
		
		DownloadRequest r = new DownloadRequest(uri, timeout);
		Downloader d = register(r);
		DownloadResponse resp = d.runSync(DownloadMode.TEXT);
		Logger.logDebug("Respuesta: " + resp.text);
		return resp.text;
	}
	
	/**
	 * 
	 * @param uri
	 * @param timeout
	 * @return
	 */
	public static JSONObject fetchJson(String uri, int timeout) throws DownloadException {
		return new JSONObject(fetchText(uri, timeout));
	}
	
	/**
	 * 
	 * @param uri
	 * @param timeout
	 */
	public static void touch(String uri, int timeout) throws DownloadException {
		Downloader.sendSilently(uri, timeout, false);
	}
	
	public static void sendSilently(String uri, int timeout, boolean forced) throws DownloadException {
		DownloadRequest r = new DownloadRequest(uri, timeout, forced);
		Downloader d = register(r);
		d.runSync(DownloadMode.SILENT);
	}
	
	public static void upload(String uri, int timeout, SFileUploadData upload_data, boolean forced) throws DownloadException {
		DownloadRequest r = new DownloadRequest(uri, timeout, upload_data, forced);
		Downloader d = register(r);
		d.runSync(DownloadMode.SILENT);
	}
	
	/**
	 * Block file download
	 * 
	 * @param filePath
	 * @return
	 */
	public static File downloadFile(String url, int timeout, String filePath) throws DownloadException {
		return downloadFileTo(url, timeout, filePath, null, null);
	}

	/**
	 * Block file download
	 * 
	 * @param filePath
	 * @return
	 */
	public static File downloadFileTo(String url, int timeout, String filePath, ProgressReporter listener, String md5) throws DownloadException {
		
		DownloadRequest r = new DownloadRequest(url, timeout, filePath, listener, md5);
		Downloader d = register(r);
		return d.runSync(DownloadMode.FILE).file;
	}
	
	/** Retorna el resultado de una descarga sin sincronizar.
	 * Requiere varios parametros para consultado online
	 * @param page
	 * @param timeout
	 * @param range
	 * @param data
	 * @param upload_data
	 * @param method
	 * @return
	 */
	public static DownloadResult fetchResult(String page, int timeout, String range, HashMap data, 
			SFileUploadData upload_data, String method) throws DownloadException {
		
		DownloadRequest r = new DownloadRequest(page, timeout); 
		r.range = range;
		r.params = data;
		r.uploadData = upload_data;
		r.method = method;		
		
		Downloader d = Downloader.register(r);
		DownloadResponse res = d.runSync(DownloadMode.RESULT);
		
		// Encapsular en descarga sincronizada
		DownloadResult downloadResult = new DownloadResult(res.statusCode, res.statusMessage, res.stream, 
				res.contentType, res.charset, res.contentLength);
		downloadResult.headers = res.headers;
		return downloadResult;
	}

	private DownloadResponse runSync(int mode) {

		if(finished)
			throw new IllegalStateException("S\u00c3\u00b3lo se puede ejecutar una vez getSync");
		
		worker = new Thread(new DownloadTask(this, mode));
		worker.start();
		cleanup();
		
		// Rethrow if error produced
		if(error != null)
			throw rethrow(error);
		return result;
		
		// El cliente procesa los datos retornados. En este caso bloqueado
		
	}
	
	private void cleanup() {
		// Si se cancela forzar finalizar la descarga
		
		if(cancelled && connection != null)
			connection.disconnect();
		
		if(worker != null && worker.isAlive())
			try {
				worker.join();
			} catch (InterruptedException e) {
				recordError(e);
			}

		if(output != null)
			try {
				output.close();
			} catch (IOException e) {
				recordError(e);
			}
		
		// Finalizar
		finished = true;
		activeDownloads.remove(this);
	}
	
	void recordError(Exception error) {
		if(this.error==null)
			this.error = error;
	}
	
	
	private static String maskPassword(String string) {
		return string.replaceAll("contrasena=([^&]+)", "contrasena=xxxxxxx");
	}
	
	
	private void uploadFile(SFileUploadData upload_data) {
		try {
        
        if (upload_data==null) return;
        Logger.logDebug(" Uploading generic file");
        
        File file = new File(upload_data.getPath());
        
 		if (!file.exists())
 			Logger.logError("File to upload does not exists:" + file.getAbsolutePath());
 		
		FileBody fileBody = new FileBody(file, upload_data.getFilename(),upload_data.getMimetype(),upload_data.getCharset());
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntity.addPart(upload_data.getFiledataName(), fileBody);
		
		Map<String, String> params = upload_data.getParams();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			String value = entry.getValue();
		    if ( value!= null ) {
		    	StringBody stringBody = new StringBody(value);
		    	if ( entry.getKey() != null ) {
		    		multipartEntity.addPart(entry.getKey(), stringBody);
		    	}
		    }
		}
		
		
		String length = String.valueOf(multipartEntity.getContentLength());

			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			
			connection.addRequestProperty( "Connection","Keep-Alive");
			connection.setRequestProperty("Content-Length",length);
			connection.setRequestProperty(multipartEntity.getContentType().getName(),multipartEntity.getContentType().getValue());

            OutputStream outputStream = connection.getOutputStream();
            multipartEntity.writeTo(connection.getOutputStream());
            outputStream.close();

		} catch (Throwable ex) {
			throw rethrow(ex);
		}
		
	}	
	void runDownload(int mode) {
		Proxy proxy;
		
		while(true) {
			
			String log_url = maskPassword(request.url);
			Logger.logDebug("Conectar " + log_url);
		
			try
			{
				URL url = new URL(request.url);
				proxy = ProxyResolver.getProxyFor(request.url);
				
				connection = (HttpURLConnection) url.openConnection(proxy);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(request.timeoutMs);
				
				Logger.logTrace(" getReadTimeout:" + connection.getReadTimeout());
				Logger.logTrace(" connectTimeout:" + connection.getConnectTimeout());
				
				
				HttpURLConnection.setFollowRedirects(true);
				connection.setInstanceFollowRedirects(true);
				
				connection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty ( "Accept", "*/*");

				connection.setRequestProperty( "x-ms-version", 		"2011-08-18");
				connection.setRequestProperty( "User-Agent", 		"0");
				
                connection.setDoInput(true);
                connection.setDoOutput(true);				

				if (request.uploadData != null) {
					// Agregar archivo a enviar al envio POST
					uploadFile(request.uploadData);
				} else if ("HEAD".equals(request.method)) { /// HEAD
					connection.setRequestMethod("HEAD");
				} else if(request.params != null && !request.params.isEmpty()) {
					connection.setRequestMethod("POST");
					
					// Agregar envio de parametros como Map<String, String>					
					List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> ();
					Set<String> keys = request.params.keySet();
					String key;
					for (Iterator<String> i = keys.iterator(); i.hasNext();) {
						key = i.next();
						nameValuePairs.add(new BasicNameValuePair(key, (String) request.params.get(key)));
					}

					OutputStream os = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(buildQuery(nameValuePairs));
					writer.flush();
					writer.close();
					os.close();
				} else {
					connection.setRequestMethod("GET");
				}

				// Si reanudar una descarga agregar Headers
				final String tempFile = 	(request.filePath!=null)?request.filePath+".tmp":null;
				final File file = 			(request.filePath!=null)?new File(tempFile):null;
				
				long resumeSize = 0;
				if(request.filePath != null) {
					if(file.exists()) {
						// Si el archivo temporal existe; se debe continuar una descarga anterior
						resumeSize = file.length();
						Logger.logTrace("Continuar descarga en byte: " + resumeSize);
						connection.setRequestProperty("Range", "bytes=" + resumeSize + "-");
					}
				} else if(request.range!=null && !request.range.isEmpty()){
					Logger.logTrace("- Has Range:" +  (request.range));
					connection.setRequestProperty("Range", request.range);
				}
				
				// Verificar si se puede continuar antes de conectar?
				if(cancelled || !canContinue())
					throw new DownloadException(DownloadException.THREAD_CLOSED, "Descarga abortada " + log_url);
				
				Logger.logDebug("->Connect ");
				
				try {
					connection.connect();
				} catch (Exception e) {
					Logger.logError("Exception connect:" +  e.getMessage());
				}
				
				Logger.logDebug("->End Connect ");
				
				// Verificar status
				final int status = connection.getResponseCode();
				Logger.logDebug("->Status: " + status );
				
				// ErrorRange
				if (status==416) {
					Logger.logDebug(" Bad range status 416. Eliminar y empezar descarga de nuevo");
					if (tempFile != null)
						new File(tempFile).delete();
				}

				
				if (status!=HttpURLConnection.HTTP_OK && status!=HttpURLConnection.HTTP_PARTIAL &&
						status!=HttpURLConnection.HTTP_MOVED_PERM && status != HttpURLConnection.HTTP_MOVED_TEMP) {				  
                    Logger.logDebug(" Error conection status:"+status+" Disconnect and send DRM Exception to server");
                    connection.disconnect();
                    throw new DownloadException("Respuesta http: " + connection.getResponseMessage() + ": " + log_url + " status:"+status, status);
				}
				
				// Si no se puede reanudar la descarga: reiniciar desde cero
				if(status != HttpURLConnection.HTTP_PARTIAL)
					resumeSize = 0;
				
				

				// Redirect
				if (status == HttpURLConnection.HTTP_MOVED_PERM
						|| status == HttpURLConnection.HTTP_MOVED_TEMP) {
					String location = connection.getHeaderField("Location");
					request.url = location;
					
					Logger.logDebug(" Redireccion por status:" + status + " hacia:" + location);
					continue;
				}
				if (status == HttpURLConnection.HTTP_PARTIAL){ 
					Logger.logTrace(" Range 206, content range="+connection.getHeaderField("Content-Range"));
					Logger.logTrace(" Range 206, content lenght="+connection.getHeaderField("Content-Length"));
				}
				long sofar = 0;
				
				// Tama–o o no especificado
				long filesize = connection.getContentLength();
				String contentType = connection.getContentType();
				
				// Verificar descarga con M5D o SHA1
				InputStream input = connection.getInputStream();
				
				// Si es una operacion RESULT: solo retornar parametros sin guardar
				if(mode == DownloadMode.RESULT) {
					result = new DownloadResponse(input, contentType, filesize);
					result.setStatus(status, connection.getResponseMessage());
					copyHeaders(connection);
					return;
				}
					
				byte data[] = new byte[1024];			
				
				// Descarga con verificaciÛn M5D
				MessageDigest digestor = null;
				if(request.md5 != null) {
					// Usar SHA1 si la firma tiene 40 caracteres
					String algo = (request.md5.length() == 40) ? "SHA-1" : "MD5";
					
					// Crear objeto MessageDigest y procesar archivo detenido
					digestor = MessageDigest.getInstance(algo);
					
					// Si es una descarga intermitente
					if(resumeSize != 0) {
						FileInputStream bis = new FileInputStream(new File(tempFile));
						
						int count;
				        while ((count = bis.read(data)) >= 0) {
				        	digestor.update(data, 0, count);	
				        }
						
				        bis.close();
					}
				}

				
				
				// Verificar si se guarda como archivo; sino bytes array
				if(request.filePath != null) {
					File actualFile = new File(tempFile);
					
					// Crear ruta de destino si no existe
					actualFile.getParentFile().mkdirs();
					
					// Descarga de archivo
					output = new FileOutputStream(actualFile, resumeSize != 0);
					
					int i;
					while ((i = input.read(data)) >= 0) {
						
						if(cancelled || !canContinue())
							// Si se cancela; se detiene esta descarga en bytes en tiempo real
							throw new DownloadException(DownloadException.THREAD_CLOSED, "Descarga abortada " + log_url);	
												
						output.write(data, 0, i);
						
						// Se procesa el digestor md5 o sha1
						if(digestor != null)
							digestor.update(data, 0, i);
						
						if (filesize>0) {
						   sofar +=i;
						   int perc = (int)(sofar * 100L / filesize);
						   if(request.listener != null)
							   request.listener.setProgress(perc);
						}
	
					}
					output.close();
				} else {
					// Descarga de datos discretos
					
					// Verificar si es flujo de texto o bytes
					output = new ByteArrayOutputStream();

					int i;
					while ((i=input.read(data))>=0) {
						if(cancelled || !canContinue())
							// Si se cancela; se detiene esta descarga en bytes en tiempo real
							throw new DownloadException(DownloadException.THREAD_CLOSED, "Descarga abortada " + log_url);
						
						// Analisis de datos para modo basado en data discreta
						if(mode == DownloadMode.TEXT || mode == DownloadMode.BYTES)
							output.write(data, 0, i);
		
						// Se procesa el digestor md5 o sha1
						if(digestor != null)
							digestor.update(data, 0, i);
						
						if (filesize>0) {
						   sofar +=i;
						   int perc = (int)(sofar * 100L / filesize);
						   if(request.listener != null)
							   request.listener.setProgress(perc);
						}	
					}
					output.close();
					
					// Finalizar analisis de data discreta
					if(mode == DownloadMode.TEXT)
						result = new DownloadResponse(output.toString());
					else if(mode == DownloadMode.BYTES)
						result = new DownloadResponse(((ByteArrayOutputStream) output).toByteArray());
				}
				input.close();
				
				// Verificar si el archivo descargado cumple con el digestor
				if(digestor != null) {
					final byte hash[] = digestor.digest();
					
					String hexString = "";
					for (int digestorIndex=0; digestorIndex<hash.length; digestorIndex++) 
						hexString += Integer.toString( ( hash[digestorIndex] & 0xff ) + 0x100, 16).substring( 1 );
					
					if(!hexString.equals(request.md5)) {
						if(file != null)
							file.delete();
						throw new Exception("El md5 '" + hexString + "' no es igual a '" + request.md5 + "' en el archivo " + log_url);
					}
				}

				if(request.filePath != null) {
					// Reemplazar el archivo de destino con el temporal
					final File finalFile = new File(request.filePath);
					if (finalFile.exists()) 
						finalFile.delete();
					file.renameTo(finalFile);
					
					// Ajustar el resultado al archivo de destino
					if(mode == DownloadMode.FILE)
						result = new DownloadResponse(finalFile);
				}

				// Analisis de datos para modo basado en data discreta
				if(result != null) {
					result.parseContentType(contentType);
					result.setStatus(status, connection.getResponseMessage());
				}

				// Finalizar conexion
				break;
			}
			catch(Throwable ex)
			{
				if(connection != null)
					connection.disconnect();
				throw rethrow(ex);
			}
		}
		
		// Descarga finalizada
		this.finished = true;
	}

	private static String buildQuery(List<NameValuePair> nameValuePairs) {
		
		try {
			StringBuilder query = new StringBuilder();
			
			boolean first = true;
			for(NameValuePair nvp : nameValuePairs) {
				if (first)
					first = false;
				else
					query.append("&");
				
				query.append(URLEncoder.encode(nvp.getName(),"UTF-8"));
				query.append("=");
				query.append(URLEncoder.encode(nvp.getValue(),"UTF-8"));
			}
			
			return query.toString();
		}
		catch(Throwable ex){
			throw rethrow(ex);
		}
		}
		
	
    private void copyHeaders(HttpURLConnection httpResponse) {
		// Generar la lista de Headers
		for (String key : httpResponse.getHeaderFields().keySet()) {
			String value = httpResponse.getHeaderField(key);
			if(key !=null && value != null)
				result.headers.put(key, value);
		}
		
    }

	@SuppressWarnings("unchecked") 
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { 
	    throw (T)t; 
	}
}
