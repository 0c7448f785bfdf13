package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;

/**
 * Singleton object to be used when dynamic sizing of data chunks is not desired.
 * Does nothing.
 */
class DataChunkMemoryManagerVoid extends DataChunkMemoryManager {

    /**
     * Does not track memory.
     * @return always the desired max size of a data chunk
     */
    @Override
    public final long testAndTakeDataChunk() {
        // No accounting: every request succeeds with the configured maximum size, and the
        // give-back and readjust methods below do nothing to match.
        return getDataChunkDesiredMaxSize();
    }
    
    @Override
    public long testAndTakeDataChunkRows(int dataChunkRows, AbstractMaster master) {
    	// Same size formula as the tracking implementation, but this never throws, however many
    	// rows are requested.
    	return getDataChunkRowExpectedSize() * (long)dataChunkRows;
    }
    
   	@Override
   	public boolean testAndTakeDataChunkSize(long size, AbstractMaster master) {
   		return true;
    }
	
    /**
     * Give back the declared size of a chunk.
     */
    @Override
    public final void giveBackDataChunkAsFree(ManagedDataChunk dChunk) {
    }

    /**
     * Re-adjust for the new size of filled datachunk.
     */
    @Override
    public final void readjust(ManagedDataChunk dChunk, long newSize) {
    }
    
    /**
     * Give back a given size of memory.
     */
    @Override
    public final void giveBackDataChunkSizeAsFree(long size) {
    }

    
    @Override
    public final long getAvailableMemory() {
        // Never changes after construction: it is the configured total minus the reserve.
        return availableMemory;
    }
}
