/*
 * Two operation kinds, LOGGING_IN and USER_PERSISTENCE, with no fields or methods.
 */
package com.pelvilio.drm.util;

public enum OperationKind {

    LOGGING_IN,
    USER_PERSISTENCE
}
