package com.pelvilio.drm.common;

/**
 * Sync modes, 1-based: the diff request sends the mode minus one as synchromode, and saved
 * elements store the mode minus one as an index into codeValues().
 */
public final class DownloadType {
    public static final int STANDARD = 1;
    public static final int SELECTIVE = 2;

    public static int[] codeValues() {
        return new int[] { STANDARD, SELECTIVE };
    }
}
