package com.pelvilio.drm.launcher;

abstract class InstallerConfig {

	public static final Environment edition = Environment.pro;
	private static String workFolder;
	
	static {
		int offlineMode = ModeCodes.MODE_THREE;
		System.out.println("SETTING WORKFOLDER");
		workFolder = ".offline";
		String installerTmpFolder = workFolder+"/tmp";
		String installerDataFolder = workFolder+"/data";
		int xmLoginMethodCode = LevelConstants.LEVEL_ONE;
		int xomLoginMethodCode = LevelConstants.LEVEL_ONE;
	}
	private static final String baseUrl = "https://www.edu-portal.example/installers/appoffline";

	public static String versionUrl(){
		String edSuffix = LauncherSettings.edition==Environment.pro?"":"_"+LauncherSettings.edition.name();
		return baseUrl+("".isEmpty()?"":"_")+edSuffix+"/version.json";
	}
}
