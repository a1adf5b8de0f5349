package com.pelvilio.drm.util;

import com.pelvilio.drm.common.AppConfig;
import com.pelvilio.drm.common.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {

	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public static void logException(Exception ex) {
		logExceptionAt(ex, null, LogLevel.ERROR);
	}

	public static void logExceptionWithMessage(Exception ex, String message) {
		logExceptionAt(ex, message, LogLevel.ERROR);
	}

	private static void logExceptionAt(Exception ex, String message,int level){
		// Subtracting 1 on both sides leaves this as level >= AppConfig.defaultLevel. Stack traces go
		// to standard error, and the message is printed only when it is non-null.
		if (level - 1 >= AppConfig.defaultLevel - 1) {
			if (message != null) logAt(message, level);
			ex.printStackTrace();
		}
	}

	public static void logTrace(String message) {
		logAt(message, LogLevel.TRACE);
	}

	public static void logDebug(String message) {
		logAt(message, LogLevel.DEBUG);
	}

	public static void logInfo(String message) {
		logAt(message, LogLevel.INFO);
	}

	public static void logError(String message) {
		logAt(message, LogLevel.ERROR);
	}

	private static synchronized void logAt(String message, int level) {
		if (level - 1 >= AppConfig.defaultLevel - 1) {
			// Los niveles bajos van a la salida estándar, el resto a la de error
			if (level - 1 <= 1) {
				System.out.println(timeFormat.format(new Date()) + ": "+ message);
			} else {
				System.err.println(timeFormat.format(new Date()) + ": "+ message);
			}
		}
	}
}
