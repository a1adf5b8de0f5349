package com.pelvilio.drm.common;

/**
 * How AppStatus reads each key of "statusj.obj" back from its JSON.
 */
public final class JsonValueType {
    public static final int INT = 1;
    public static final int STRING = 2;
    public static final int LONG = 3;
    public static final int DATE = 4;
    public static final int STRING_MAP = 5;
    public static final int BOOLEAN_LIST = 6;
    public static final int BOOK_LICENSES = 7;
}
