package com.pelvilio.drm.common;

/**
 * Int log levels for Logger; TRACE and DEBUG go to standard output, INFO and ERROR to standard
 * error. DEFAULT is the level WorkFolderBase sets as the threshold.
 */
public final class LogLevel {
        public final static int TRACE=1;
        public final static int DEBUG=2;
        public final static int INFO=3;
        public final static int ERROR=4;
        public final static int DEFAULT=DEBUG;
}
