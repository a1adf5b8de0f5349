/*
 * Drains the manager's delete queue on its own thread. While keys remain, it looks up the head
 * element, asks FileStore to delete it and sleeps between passes. It never removes keys itself:
 * applyAction removes them when a deletion finishes or aborts, and the loop ends once the queue is
 * empty.
 */
package com.pelvilio.drm.common;

import com.pelvilio.drm.util.AppLogger;

/**
 * Selective download deleter loop
 */
final class DeleteLoop implements Runnable {

    private SelectiveDownloadManager manager;

	DeleteLoop(SelectiveDownloadManager manager) {
        this.manager = manager;
    }

    public final void run() {
        while (!manager.deleteQueue.isEmpty()) {

            // The head is only read, not removed, so the same key is looked at again on every pass
            // until applyAction drops it.
            Element element = (manager.deleteQueue.isEmpty() ? null : (Element) manager.elements.get(manager.deleteQueue
					.element()));
            // An element already marked DELETING by applyAction is skipped, so a deletion in
            // progress is not started again. A key with no map entry is also skipped.
            if (element != null && element.getStatus() != ElementState.DELETING) {
                try {
                    FileStore.getInstance().deleteElement(element);
                } catch (Exception e) {
                    AppLogger.logDebug("Error deleting element" + e.getMessage());
                }
            }

            try {
                Thread.sleep(manager.loopDelayMillis);
            } catch (InterruptedException e) {
                // The loop stops; the next start or the next queued delete starts it again.
                Thread.currentThread().interrupt();
                return;
            }
        }

        AppLogger.logWarning("delete queue empty. Stop deleter loop thread");
    }

}
