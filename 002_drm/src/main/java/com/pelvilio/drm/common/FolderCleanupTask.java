package com.pelvilio.drm.common;

/**
 * Runnable
 */
final class FolderCleanupTask implements Runnable {

private BUpdater folders;

FolderCleanupTask(BUpdater fs){
    folders = fs;
}

/**
 * Runnable wrapper so that runSync can run off the caller's thread.
 */
@Override
public final void run() {
  folders.runSync();
}

}
