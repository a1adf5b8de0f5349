/*
 * Holds five integer mode codes; only MODE_THREE is public, and values() hands out a copy of the
 * array so callers cannot change it.
 */
package com.pelvilio.drm.launcher;

public final class ModeCodes {

	private static int MODE_ONE = 1;
	private static int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	private static int MODE_FOUR = 4;
	private static int MODE_FIVE = 5;
	

	private static final int[] modes = {MODE_ONE, MODE_TWO, MODE_THREE, MODE_FOUR, MODE_FIVE};

	public static int[] values() {
		return modes.clone();
	}

}
