package com.pelvilio.drm.http;

/**
 * What a download keeps: the text, nothing, a file, the open stream or the bytes.
 */
final class DownloadMode {
		public final static int TEXT=1;
		public final static int SILENT=2;
		public final static int FILE=3;
		public final static int RESULT=4;
		public final static int BYTES=5;
}
