/*
 * Static defaults that AppConfig exposes: a fixed pro environment, a null domain and region, and
 * folder paths built once.
 */
package com.pelvilio.drm.common;

abstract class WorkFolderBase
{
	public static final Environment environment = Environment.pro;
    public static final String defaultDomain = null;
    public static final CountryCode defaultRegion = null;
    public static final int defaultLevel = LogLevel.DEFAULT;
    
    public static final String offlineFolder;
    public static final String tempFolder;
    public static final String dataFolder;
    public static final int defaultMode;

    /**
     * Runs once at class initialization; the temp and data paths nest under offlineFolder, for
     * example ".offline/tmp", always with forward slashes.
     */
    static
    {
        System.out.println("SETTING WORKFOLDER");
        offlineFolder = ".offline";
        tempFolder = offlineFolder + "/tmp";
        dataFolder = offlineFolder + "/data";
        defaultMode = ModeConstants.VALUE_ONE;
    }
}
