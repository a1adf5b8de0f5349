/*
 * Defines numbered levels. Only LEVEL_ONE is public, and LauncherConfig uses it for both of its
 * level settings.
 */
package com.pelvilio.drm.launcher;

public final class LevelConstants {
	
	public static final int LEVEL_ONE=1;
	private static int levelTwo=2;
	private static int levelThree=3;
	
	private static final int[] levelValues=new int[]{LEVEL_ONE,levelTwo,levelThree};
	
	
}
