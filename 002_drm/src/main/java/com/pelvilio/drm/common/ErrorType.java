/*
 * Causes of failure recorded on an element or a progress tracker.
 */
package com.pelvilio.drm.common;

public enum ErrorType {
    ERROR_CONNECTION,
    NO_CONNECTION,
    ERROR_UNZIP,
    NO_SPACE,
    ABORTED,
    UNKNOWN,
    ERROR_DELETING
}
