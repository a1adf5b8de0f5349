package com.pelvilio.drm.common;

/**
 * Runnable
 */
final class SyncTask implements Runnable {

private BUpdater updater;

SyncTask(BUpdater updater){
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
