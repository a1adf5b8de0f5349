package com.pelvilio.drm.common;

import com.pelvilio.drm.util.AppLogger;

/*
 * UPDATING HELPERS
 */

/**
 * Loop thread dedicated to handle update UpdateElement. It launches a new Updater when there is
 * none
 */
final class UpdaterLoop implements Runnable {

    private SelectiveDownloadManager manager;

	/**
	 * The loop holds the manager to read its package-private update queue and delay.
	 */
	UpdaterLoop(SelectiveDownloadManager manager) {
        this.manager = manager;
    }

    /**
     * Run method for selective download updater thread, it launches a synchronization while
     * elements are waiting in the update queue and sleeps between checks
     */
    public final void run() {

        // The loop runs until the update queue is empty and then ends; enqueueUpdate starts a new
        // one. An "all" scope sync starts only when no sync is running, and a head key with no
        // element just waits.
        while (!manager.updateQueue.isEmpty()) {

            Element updateElement = manager.peekUpdateElement();

            AppLogger.logWarning("Element to update: " + updateElement);

            if (updateElement != null && !ContentUpdater.getInstance().isRunning()) {

                try {
                    AppLogger.logWarning(" LAUNCHING ALL Scope Synchro from manager");
                    ContentUpdater.getInstance().startSyncForScope(false, "all");
                } catch (Exception e) {
                    AppLogger.logDebug("Error launching element: " + e.getMessage());
                }

            }

            try {
                AppLogger.logWarning("Sleeping updater loop");
                Thread.sleep(manager.loopDelayMillis);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short, and the loop continues.
                AppLogger.logWarning("Continue updater loop");
            }
        }

        AppLogger.logWarning("update queue empty. Stop updater loop thread");
    }

}
