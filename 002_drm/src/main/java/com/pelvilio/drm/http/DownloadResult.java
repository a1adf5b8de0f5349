package com.pelvilio.drm.http;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Public copy of a RESULT download: status, open body stream and headers of the response.
 */
public final class DownloadResult {
		public int statusCode;
		public String statusMessage;
		public InputStream stream;
		public String contentType;
		public String charset;
		public long contentLength;
		public HashMap<String, String> headers = new HashMap<String, String>();

		public DownloadResult(int statusCode, String statusMessage, InputStream stream,
				String contentType, String charset, long contentLength) {
			this.statusCode = statusCode;
			this.statusMessage = statusMessage;
			this.stream = stream;
			this.contentType = contentType;
			this.charset = charset;
			this.contentLength = contentLength;
		}
}
