/*
 * Defines state values one to five. Only STATE_READY, value 3, is public, and LauncherConfig reads
 * it in its static block.
 */
package com.pelvilio.drm.launcher;

public final class StateConstants {

	private static int stateOne=1;
	private static int stateTwo=2;
	public static final int STATE_READY=3;
	private static int stateFour=4;
	private static int stateFive=5;
	
	private static final int[] stateValues=new int[]{stateOne,stateTwo,STATE_READY,stateFour,stateFive};
	
}
