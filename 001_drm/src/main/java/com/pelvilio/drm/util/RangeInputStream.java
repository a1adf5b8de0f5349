package com.pelvilio.drm.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * InputStream wrapper for a range of another InputStream.
 */
public final class RangeInputStream extends InputStream {
    private InputStream source;
    private long remaining;
    public RangeInputStream(final InputStream source, final long start, final long end)
            throws IOException {
        // end is exclusive: start 10 and end 20 expose 10 bytes.
        if (end < start) {
            throw new IllegalArgumentException("end(" + end + ") < start(" + start + ")");
        }
        // Short skips are repeated; a source that ends before start fails construction instead of
        // starting the range at the wrong offset.
        if (IOUtils.skip(source, start) < start) {
            throw new IOException("Unable to skip leading bytes");
        }
        this.source = source;
        this.remaining = end - start;
    }
    @Override
    public final int read() throws IOException {
        // Bulk reads inherited from InputStream call this method, so they stop at the range end
        // too.
        if (--remaining >= 0) {
            return source.read();
        }
        return -1;
    }
    @Override
    public void close() throws IOException {
        source.close();
    }
}
