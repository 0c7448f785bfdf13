package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.DataChunk;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.DataColumn;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteWarning;

/**
 * A DataChunk that keeps the sizes needed by the chunk pool.
 *
 */
public class ManagedDataChunk extends DataChunk {

    /**
     * Size previously declared for the current DataChunk.
     */
    private long previouslyDeclaredSize = -1L;

    /**
     * datachunk's base size in memory.
     */
    private long baseSize;

    /**
     * baseSize is kept for the pool's size accounting. The declared size starts at -1 until
     * setNewDeclaredSize is called.
     */
    public ManagedDataChunk(int size, DataColumn[] dataColumns, LeSelectRemoteWarning[] warnings, boolean[][] nullity, boolean isLast, long baseSize) {
        super(size, dataColumns, warnings, nullity, isLast);
        this.baseSize = baseSize;
    }


    /**
     * This replaces the size last declared for this chunk, so a later readjustment can compare
     * against it.
     */
    final void setNewDeclaredSize(long size) {
        this.previouslyDeclaredSize = size;
    }

    /**
     * Returns -1 while no size has been declared yet.
     */
    final long getDeclaredSize() {
        return this.previouslyDeclaredSize;
    }

    final long getBaseSize() {
        return this.baseSize;
    }

}
