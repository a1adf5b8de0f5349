package com.pelvilio.drm.common;

/**
 * Phase a ContentUpdater sync is in; its name goes with the error reported when the sync fails.
 */
enum SyncStatus {
    UNKNOWN,
    UPLOADING,
    DOWNLOADERPLUS_CONNECTING,
    USER_BLOCKED,
    NO_SPACE,
    DOWNLOADING_ZIP,
    UNZIPPING
}
