/*
 * Holds the default settings and the relative working folders shared through AppConfig. The static
 * initializer sets the offline root first and then builds the tmp and data folders from it.
 */
package com.pelvilio.drm.common;

abstract class BaseConfig {


    public static final Environment DEFAULT_ENVIRONMENT = Environment.pro;
    public static final String DEFAULT_DOMAIN = null;
    public static final CountryCode DEFAULT_COUNTRY = null;
    public static final int DEFAULT_LIMIT = LogLevel.DEFAULT;

    /**
     * RELPATH to support assets global paths (placed manually on dynamic folder)
     */
    public static final String OFFLINE_DIR;
    public static final String TEMP_DIR;
    public static final String DATA_DIR;
    public static final int DEFAULT_SIZE;


    static {

        System.out.println("SETTING WORKFOLDER");
        OFFLINE_DIR = ".offline";
        // These paths are relative, so files resolve against the process working directory, for
        // example .offline/tmp.
        TEMP_DIR = OFFLINE_DIR + "/tmp";
        DATA_DIR = OFFLINE_DIR + "/data";

        DEFAULT_SIZE = ModeConstants.VALUE_ONE;
    }

}
