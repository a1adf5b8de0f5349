/*
 * Temporary phase of an element's work, reported alongside its progress.
 */
package com.pelvilio.drm.common;

public enum ProgressStage {
    UPLOADING,
    CONNECTING,
    DOWNLOADING,
    INSTALLING,
    MOVING_FILES,
    DELETING;
  
}
