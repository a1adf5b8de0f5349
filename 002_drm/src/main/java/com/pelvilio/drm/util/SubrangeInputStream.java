/*
 * Exposes only the bytes from offset start up to end, exclusive, skipping the leading bytes in the
 * constructor.
 */
package com.pelvilio.drm.util;

import java.io.IOException;
import java.io.InputStream;

/*
 * Clase que permite consumir como stream únicamente el contenido de un subrango
 */
public final class SubrangeInputStream extends InputStream {

	private InputStream source;
	private long remaining;
	
	public SubrangeInputStream(InputStream source, long start, long end) throws IOException {
		if (end < start) {
			throw new IllegalArgumentException("end("+end+") < start("+start+")");
		}
		// skip may skip fewer bytes than asked, so it loops; a return of zero or less, such as at
		// end of stream, throws.
		for (long skipped = 0, n; skipped < start; skipped += n) {
			if ((n = source.skip(start - skipped)) <= 0) {
				throw new IOException("Unable to skip leading bytes");
			}
		}
		this.source = source;
		this.remaining = end - start;
	}	

	public final int read() throws IOException {
		// Decremented before the test: start 10 and end 12 give two bytes, then -1.
		if (--remaining >= 0) {
			return source.read();
		} else {
			return -1;
		}
	}

	public void close() throws IOException {
		source.close();
	}
}
