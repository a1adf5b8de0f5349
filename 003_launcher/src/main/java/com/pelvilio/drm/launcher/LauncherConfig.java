/*
 * Holds launcher settings fixed when the class loads: the target environment, folder paths under a
 * working folder and level values. Its getVersionUrl builds the address of the version descriptor
 * that Main downloads.
 */
package com.pelvilio.drm.launcher;

abstract class LauncherConfig {

	public static final Environment environment=Environment.pro;

	private static String workFolder;
	
	private static String tmpFolder;
	private static String dataFolder;
	
	private static int maxLevel;
	private static int levelBlockIntro;
	
	static{
		
		int state=StateConstants.STATE_READY;
		
		System.out.println("SETTING WORKFOLDER");
		workFolder=".offline";
		
		tmpFolder=workFolder+"/tmp";
		dataFolder=workFolder+"/data";
		
		maxLevel=LevelConstants.LEVEL_ONE;
		levelBlockIntro=LevelConstants.LEVEL_ONE;
	}
	
	public static String getVersionUrl(){
		// In pro no environment part is added. For dev, "_dev" follows the fixed suffix, just
		// before "/version.json".
		return "https://downloads.vendor.example/installers/offlineapp"+("espaceerpi".isEmpty()?"":("_"+"espaceerpi"))+((environment==Environment.pro)?"":(("_")+environment.name()))+"/version.json";
	}
	
}
