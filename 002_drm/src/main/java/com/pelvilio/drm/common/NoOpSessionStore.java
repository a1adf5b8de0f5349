/*
 * Implements RecordStore without storage: put and close do nothing, remove always reports 0, and
 * query returns a new empty list on each call.
 */
package com.pelvilio.drm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * RecordStore that stores nothing.
 */
public final class NoOpSessionStore implements RecordStore {
    @Override
    public void close() {
    }

    @Override
    public void put(String nameClass, String json) {
    }

    @Override
    public int remove(String key) {
        return 0;
    }

    @Override
    public List query(String key) {
        return new ArrayList();
    }
}
