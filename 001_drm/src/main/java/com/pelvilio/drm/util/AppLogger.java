/*
 * Prints timestamped messages and exception stack traces to the console, filtered by a numeric
 * level. Every public method passes a fixed LogLevel constant to printAtLevel or
 * logExceptionAtLevel (logInfo passes TRACE, logDebug passes ERROR), so that constant, not the
 * method name, decides both filtering and output stream.
 */
package com.pelvilio.drm.util;

import com.pelvilio.drm.common.LogLevel;
import com.pelvilio.drm.common.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppLogger
{
    /**
     * Shared by all callers and used only inside the synchronized printAtLevel, because
     * SimpleDateFormat must not be used by several threads at once.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static void logException(Exception e)
    {
        logExceptionAtLevel(e, null, LogLevel.ERROR);
    }

    public static void logExceptionWithMessage(Exception e, String message)
    {
        logExceptionAtLevel(e, message, LogLevel.ERROR);
    }

    private static void logExceptionAtLevel(Exception e, String message, int printLevel)
    {
        // Same threshold as printAtLevel: nothing, not even the stack trace, prints below
        // AppConfig.DEFAULT_LIMIT.
        if (printLevel - 1 >= AppConfig.DEFAULT_LIMIT - 1)
        {
            if (message != null)
                printAtLevel(message, printLevel);
            e.printStackTrace();
        }
    }

    public static void logInfo(String message)
    {
        printAtLevel(message, LogLevel.TRACE);
    }

    public static void logWarning(String message)
    {
        printAtLevel(message, LogLevel.DEBUG);
    }

    public static void logError(String message)
    {
        printAtLevel(message, LogLevel.INFO);
    }

    public static void logDebug(String message)
    {
        printAtLevel(message, LogLevel.ERROR);
    }

    // Levels up to WARNING go to standard output, higher ones to standard error.
    private static synchronized void printAtLevel(String message, int printLevel)
    {
        // A message prints only when its level is at least AppConfig.DEFAULT_LIMIT.
        if (printLevel - 1 >= AppConfig.DEFAULT_LIMIT - 1)
        {
            if (printLevel - 1 <= LogLevel.DEBUG - 1)
            {
                System.out.println(timeFormat.format(new Date()) + ": " + message);
            }
            else
            {
                System.err.println(timeFormat.format(new Date()) + ": " + message);
            }
        }
    }
}
