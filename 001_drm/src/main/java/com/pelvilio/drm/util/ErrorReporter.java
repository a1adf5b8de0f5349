package com.pelvilio.drm.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports a failed synchronization to the server log endpoint.
 */
public final class ErrorReporter {

    public static String stackTraceOf(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /**
     * Sent as a LOG_APP_SYNCHRONIZE event, with the sync phase as the error.
     */
    public static void report(String trace, String status) {
        RemoteLogger.logSynchronize(trace, status);
    }
}
