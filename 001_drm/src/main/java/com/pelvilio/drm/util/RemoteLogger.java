/*
 * Builds one remote log entry per call, holding an event type, a message, an error, an optional
 * email and a JSON payload with a timestamp under "fecha". Each entry is sent on a new thread
 * through LogSender, which reads its package-visible fields. The static helpers also turn an
 * exception and up to three of its causes into one line.
 */
package com.pelvilio.drm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class RemoteLogger {

    LogEventType eventType;
    String message;
    String error = null;
    JSONObject jsonData = new JSONObject();
    String status = null;
    String email = null;

    private RemoteLogger(LogEventType type, String message, String error) {

        this.eventType = type;
        this.error = error;
        this.message = message;

        // Formats the current time in the JVM's default time zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        final String formattedDate = dateFormat.format(new Date());
        jsonData.put("fecha", formattedDate);
    }

    private void send() {
        // Every send starts a new thread; no pool or queue is used.
        new Thread(new LogSender(this)).start();
    }

    public static void logError(String email, String message, String error) {

        // Login errors without an email are dropped and never sent.
        if (email == null || email.isEmpty()) return;

        RemoteLogger remoteLogger = new RemoteLogger(LogEventType.LOG_APP_ERROR_LOGIN, message, error);
        remoteLogger.error = error;
        remoteLogger.email = email;

        remoteLogger.send();
    }

    public static void logSynchronize(String message, String error) {

        RemoteLogger remoteLogger = new RemoteLogger(LogEventType.LOG_APP_SYNCHRONIZE, message, error);
        remoteLogger.send();
    }

    public static void logGeneral(String message, String error) {

        RemoteLogger remoteLogger = new RemoteLogger(LogEventType.LOG_APP_GENERAL, message, error);
        remoteLogger.send();
    }

    private static String shortClassName(String fullName) {
        try {
            // Takes the text before the first space and keeps its last dot-separated part:
            // "java.io.IOException: disk full" gives "IOException:". Any exception, such as a null
            // name, gives "".
            return fullName.split(" ")[0].split("\\.")[fullName.split(" ")[0].split("\\.").length - 1];
        } catch (Exception e) {
            return "";
        }
    }

    public static String describe(Throwable e) {
        return shortClassName(e.toString()) + " " + e.getMessage();
    }

    public static String logException(Exception e) {
        String message = describe(e);
        Throwable current = e;
        // Appends at most three causes, so a chain A, B, C, D, E gives "A | B | C | D".
        for (int i = 0; i < 3; i++) {
            Throwable cause = current.getCause();
            if (cause == null) {
                break;
            }
            message += " | " + describe(cause);
            current = cause;
        }
        AppLogger.logWarning("Blink Log:" + message);
        return message;
    }
}
