package com.pelvilio.drm.common;

import java.sql.SQLException;
import java.util.List;

/**
 * Store of file paths by element id behind FileStore: EmbeddedFilesDataBase or NoOpSessionStore.
 */
interface RecordStore {
    void close();

    void put(String key, String value);

    int remove(String key);

    List query(String key) throws ClassNotFoundException, SQLException;
}
