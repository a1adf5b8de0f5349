/*
 * Download mode values; enqueueDownload maps a mode index through VALUES, so index 0 gives 1.
 */
package com.pelvilio.drm.common;

public final class ModeConstants
{

    
    public static final int VALUE_ONE     = 1;
    public static final int VALUE_TWO     = 2;
    public static final int VALUE_THREE   = 3;


    static final int[] VALUES =
    {
         1,2,3
    };
}
