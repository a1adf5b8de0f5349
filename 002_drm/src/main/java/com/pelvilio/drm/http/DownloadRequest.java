package com.pelvilio.drm.http;

import com.pelvilio.drm.handler.SFileUploadData;
import com.pelvilio.drm.progress.ProgressReporter;

import java.util.HashMap;

final class DownloadRequest {
		String url;
		int timeoutMs;
		String filePath = null;
		ProgressReporter listener = null;
		String md5 = null;
		boolean forced = false;
		String range = null;
		HashMap params = null;
		SFileUploadData uploadData = null;
		String method = "GET";
		
		/**
		 * Descarga silenciosa para el texto
		 * 
		 * @param url
		 * @param timeout
		 */
		public DownloadRequest(String url, int timeout) {
			this(url, timeout, false);
		}
		
		/**
		 * Descarga forzada
		 * @param url
		 * @param timeout
		 * @param forced
		 */
		public DownloadRequest(String url, int timeout, boolean forced) {
			this.url = url.replaceAll(" ", "%20");
			this.timeoutMs = timeout * 1000;
			this.forced = forced;
		}
		
		/**
		 * Descargar de URL a archivo
		 * 
		 * @param url
		 * @param timeout
		 * @param filePath
		 * @param listener
		 * @param md5
		 */
		public DownloadRequest(String url, int timeout, String filePath, ProgressReporter listener, String md5) {
			this(url, timeout);
			this.filePath = filePath;
			this.listener = listener;
			this.md5 = md5;
		}
		
		/**
		 * Transacciones forzadas o HEAD & POST
		 * @param url
		 * @param timeout
		 * @param upload_data
		 * @param forced
		 */
		public DownloadRequest(String url, int timeout, SFileUploadData upload_data, boolean forced){
			this(url, timeout,forced);
			this.uploadData=upload_data;
		}	
	}
