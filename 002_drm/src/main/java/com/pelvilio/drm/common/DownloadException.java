/*
 * Checked exception that carries an integer error code and an optional detail string. The int-only
 * constructor picks a built-in message for the code, while the others take a message, a cause or
 * both.
 */
package com.pelvilio.drm.common;

public final class DownloadException
        extends Exception
{

    public int code;
    /**
     * Set only by the constructor that takes two strings; null after any other constructor.
     */
    public String detail = null;
    /**
     * ACCESS_ERROR to TIMEOUT_ERROR run from 1 to 4, and THREAD_CLOSED stands apart at 10.
     */
    public static int ACCESS_ERROR = 1;
    public static int CONNECTIVITY_ERROR = ACCESS_ERROR + 1;
    public static int GENERAL_ERROR = CONNECTIVITY_ERROR + 1;
    public static int TIMEOUT_ERROR = GENERAL_ERROR + 1;
    public static int THREAD_CLOSED = 10;

    public DownloadException(int code)
    {
        // Delegates to the (String, int) constructor: code 4 gives "error timeout", and any code
        // outside 1 to 4 and 10, such as 0, gives "error unknown".
        this(code,
                (code == ACCESS_ERROR ? "error accesso"
                        : code == CONNECTIVITY_ERROR ? "error conectividad"
                                : code == GENERAL_ERROR ? "error general"
                                        : code == TIMEOUT_ERROR ? "error timeout"
                                                : code == THREAD_CLOSED ? "hilo cerrado"
                                                        : "error unknown"));
    }

    public DownloadException(String s, int code)
    {
        super(s);
        this.code = code;
    }

    public DownloadException(int code, Exception e)
    {
        super(e);
        this.code = code;
    }

    public DownloadException(int code, String s, Exception e)
    {
        super(s, e);
        this.code = code;
    }

    public DownloadException(int code, String s)
    {
        super(s);
        this.code = code;
    }

    public DownloadException(int code, String s, String d)
    {
        super(s);
        this.code = code;
        this.detail = d;
    }
}
