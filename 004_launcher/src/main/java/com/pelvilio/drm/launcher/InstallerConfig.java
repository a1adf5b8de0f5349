/*
 * Holds installer settings. A static block sets the work folder to ".offline" when the class
 * loads, and getVersionUrl builds the version document address from a fixed base URL.
 */
package com.pelvilio.drm.launcher;

abstract class InstallerConfig {

	public static final Environment environment = Environment.pro;
	private static String workFolder;
	
	static {
		int offlineMode = ModeCodes.MODE_THREE;
		System.out.println("SETTING WORKFOLDER");
		workFolder = ".offline";
		String installerTmpFolder = workFolder+"/tmp";
		String installerDataFolder = workFolder+"/data";
		int maxLevel = LevelConstants.LEVEL_ONE;
		int levelBlockIntro = LevelConstants.LEVEL_ONE;
	}
	private static final String baseUrl = "https://www.edu-portal.example/installers/appoffline";

	public static String getVersionUrl(){
		// Because "".isEmpty() is true, the middle term adds nothing, so with environment pro the
		// URL is baseUrl plus "/version.json".
		String edSuffix = LauncherSettings.environment==Environment.pro?"":"_"+LauncherSettings.environment.name();
		return baseUrl+("".isEmpty()?"":"_")+edSuffix+"/version.json";
	}
}
