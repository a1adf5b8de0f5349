package com.pelvilio.drm.http;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DownloadResponse {
		public int statusCode = 0;
		public String statusMessage = null;
		
		//Diferentes tipos de datos procedentes de un proceso de desarga
		public String text = null;
		public File file = null;
		public InputStream stream = null;
		
		// Datos para datos discretos
		public String contentType = null;
		public String charset = null;
		
		// Tama√±o de la respuesta
		public long contentLength = -1;
		
		// Encabezados
		public HashMap headers = new HashMap();

		/**
		 * Modo texto puro
		 * @param text
		 */
		public DownloadResponse(String text) {
			this.text = text;
		}
		
		/**
		 * Modo archivo
		 * @param file
		 */
		public DownloadResponse(File file) {
			this.file = file;
		}
		
		/**
		 * Modo fragmentado en bloques
		 * @param stream
		 * @param contentType
		 * @param contentLength
		 */
		public DownloadResponse(InputStream stream, String contentType, long contentLength) {
			this.stream = stream;
			parseContentType(contentType);
			this.contentLength = contentLength;
		}
		
		/**
		 * Modo byte[]
		 * @param payload
		 */
		public DownloadResponse(byte[] payload) {
		}
		

		/**
		 * Extrae el charset del Content-Type
		 * 
		 * @param contentType
		 */
		void parseContentType(String contentType) {
			if(contentType != null && contentType.contains(";")) {
				String[] contentTokens = contentType.split(";");
				this.contentType = contentTokens[0];
				
				// 2. Extraer charset
				Pattern p = Pattern.compile(".*charset=\"?([^\\s;\"]+).*");
		    	Matcher m = p.matcher(contentType);
		    	// Verificar con patron
		    	if(m.matches()) {
		    		// Extraer la Ortografia del Charset
				    charset = m.group(1);
		    	}
			} else {
				this.contentType = contentType;
			}
		}

		public final void setStatus(int status, String message) {
			statusCode = status;
			statusMessage = message;
		}
}
