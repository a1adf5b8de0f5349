package com.pelvilio.drm.common;

/**
 * Body of the sync thread ContentUpdater starts.
 */
final class SyncRunnable implements Runnable {

    private ContentUpdater updater;

    SyncRunnable(ContentUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        ContentUpdater.runSync(updater);
    }
}
