package com.pelvilio.drm.common;

import java.util.List;

/**
 * Receiver of synchronization events, queried for a status code and items by tag.
 */
public interface SyncCallback {
    void reset();
    void onEvent(String event, String jsonMessage);
    int getStatusCode(String tag);
    List getItems(String tag);
}
