package com.pelvilio.drm.common;

/**
 * Runnable
 */
final class FolderCleanupTask implements Runnable {

private BUpdater updater;

FolderCleanupTask(BUpdater updater){
    this.updater = updater;
}

/**
 * Runnable wrapper so that runSync can run off the caller's thread.
 */
@Override
public final void run() {
  updater.runSync();
}

}
