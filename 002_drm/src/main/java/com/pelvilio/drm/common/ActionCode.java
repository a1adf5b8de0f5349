/*
 * Integer codes for the outcome of an element action: started, finished or aborted.
 */
package com.pelvilio.drm.common;

public final class ActionCode {
        public final static int STARTED=1;
        public final static int FINISHED=2;
        public final static int ABORTED=3;
        private static final int[] VALUES = new int[] {1,2,3};
}
