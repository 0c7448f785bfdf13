package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.server.api.LSConnection;

/**
 * AN OBSERVER OF CONNECTION MODIFICATION.
 */
public interface ConnectionObserver {

    /**
     * REMOVED is the only reason code defined here for update.
     */
    int REMOVED = 1;

    /**
     * THIS METHOD IS CALLED WHEN THE CONNECTION IS CHANGING...
     */
    void update(LSConnection connection, int reason) throws LeSelectException;

}
