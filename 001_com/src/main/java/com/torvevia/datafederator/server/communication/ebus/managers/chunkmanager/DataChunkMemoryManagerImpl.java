package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.sap.tracelog.TraceLog;

/**
 * The actual non-void implementation of the DataChunks memory manager.
 */
class DataChunkMemoryManagerImpl extends DataChunkMemoryManager {
	
	DataChunkMemoryManagerImpl() {
		super();
		
		TraceLog.M("Total memory for DataChunks:" + availableMemory
			+ ". Additional reserved memory:" + reservedMemory);
	}

	/**
	 * Test if this data chunk can be taken, and if so, then decrement available memory.
	 * @return the size taken, or 0 if there was not enough memory.
	 */
	@Override
	public synchronized long testAndTakeDataChunk() {
		long size = getDataChunkDesiredMaxSize();
		
		// Always asks for the full configured maximum. Returning 0 means "retry later", not an
		// error.
		if (availableMemory >= size) {
			availableMemory -= size;
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Taken a DataChunk of max size (" + size + "). " +
					"Available memory:" + getAvailableMemory());
			}
			return size;
		}
		
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Can't take a DataChunk of max size (" + size + "). " +
				"Available memory:" + getAvailableMemory());
		}

		return 0;
	}
	
	/**
	 * Test if this data chunk can be taken, and if so, then decrement available memory.
	 * @return true if there was enough memory to store that data chunk.
	 * @throws if the pool is not big enough to accommodate chunk
	 */
	@Override
	public synchronized boolean testAndTakeDataChunkSize(long size, AbstractMaster master)
		throws LSManagerException {
		
		// Decrement only on success, so a refused request leaves the counter unchanged.
		if (availableMemory >= size) {
			availableMemory -= size;
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Taken a DataChunk of size " + size + ". " +
					"Available memory:" + getAvailableMemory());
			}
			return true;
		}
		
		// if asked chunk's size is in fact greater than the max memory available for all pools 
		if (size > getAllManageableMemory()) {
			TraceLog.Warning("DataChunks Memory Manager allocated memory is too low. " +
				"Consider increasing the value of parameter " + DATA_CHUNKS_MEMORY_PARAMETER +
				" to have at least " + size + " bytes.");
			throw new LSManagerException(LSManagerExceptionHelper.COMPONENT, master
				.getConnection().getLocale(), "DATA_CHUNKS_MEMORY_MANAGER_TOO_LOW_MEM_PARAMETER",
				new String[] { DATA_CHUNKS_MEMORY_PARAMETER, String.valueOf(size),
					String.valueOf(getAllManageableMemory()) });
		}
		
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Can't take a DataChunk of size " + size + ". " +
				"Available memory:" + getAvailableMemory());
		}
		
		return false;
	}
	
	/**
	 * Test if a data chunk of the given number of rows can be taken, and if so, 
	 * then decrement available memory.
	 * @param dataChunkRows is number of rows
	 * @return the size taken, or 0 if there was not enough memory.
	 * @throws if the pool is not big enough to accommodate the chunk
	 */
	@Override
	public synchronized long testAndTakeDataChunkRows(int dataChunkRows, AbstractMaster master)
		throws LSManagerException {
		
		// The long cast keeps a large row count times the per-row size from overflowing int.
		long size = getDataChunkRowExpectedSize() * (long)dataChunkRows;
		
		if (availableMemory >= size) {
			availableMemory -= size;
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Taken a DataChunk of rows " + dataChunkRows +
					", size " + size + ". " +
					"Available memory:" + getAvailableMemory());
			}
			return size;
		}

		// if asked chunk's size is in fact greater than the max memory available for all pools 
		if (size > getAllManageableMemory()) {
			TraceLog.Warning("A client has requested a very big fetch size of " + dataChunkRows + " rows. " +
				"DataChunks Memory Manager allocated memory is too low. " +
				"Consider increasing the value of parameter " + DATA_CHUNKS_MEMORY_PARAMETER +
				" to have at least " + size + " bytes.");
			throw new LSManagerException(LSManagerExceptionHelper.COMPONENT, master
				.getConnection().getLocale(), "DATA_CHUNKS_MEMORY_MANAGER_TOO_LOW_MEM_PARAMETER",
				new String[] { DATA_CHUNKS_MEMORY_PARAMETER, String.valueOf(size),
					String.valueOf(getAllManageableMemory()) });
		}
		
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Can't take a DataChunk of rows " + dataChunkRows +
				", size " + size + ". " + "Available memory:" + getAvailableMemory());
		}

		return 0;
	}
	
	/**
	 * Re-adjust for the new size of filled datachunk.
	 */
	@Override
	public synchronized void readjust(ManagedDataChunk dChunk, long newSize) {
		// Swaps the chunk's old declared size for its real size. availableMemory may go negative,
		// and the reserve absorbs the shortfall.
		availableMemory += dChunk.getDeclaredSize();
		availableMemory -= newSize;
		
		// This only warns; no allocation is refused or undone.
		if (availableMemory + reservedMemory < 0) {
			TraceLog.Warning("Reserved memory for DataChunks was exhausted. Please reduce the maximal " +
				"desired size for a data chunk or the maximal number of tuples in a DataChunk. " +
				"This will reduce the impact of too low estimations.");
		}
		
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("DataChunk size readjustment. To free: " + dChunk.getDeclaredSize() +
				". To get: " + newSize + ". Available memory:" + getAvailableMemory());
		}

		// The new size must be stored so a later give-back returns exactly what is now counted as
		// taken.
		dChunk.setNewDeclaredSize(newSize);
	    
	    sanityTestMem();
	}
	
	/**
	 * Give back the declared size of a chunk and reset it to 0.
	 */
	@Override
	public synchronized void giveBackDataChunkAsFree(ManagedDataChunk dChunk) {
		// Chunks already given back have declared size 0, so returning one twice adds nothing.
		availableMemory += dChunk.getDeclaredSize();
		
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Return as free datachunk of size:" + dChunk.getDeclaredSize() + ". " +
					"Available memory:" + getAvailableMemory());
		}

		// Zeroing comes after the counter update; doing it first would lose the memory to return.
		dChunk.setNewDeclaredSize(0);
	    
	    sanityTestMem();
	}
	
	/**
	 * sanity test: available memory never exceeds the manageable memory
	 */
	private final void sanityTestMem() {
		// Over-returning is logged and clamped so the counter cannot grow past the configured
		// total.
		if (availableMemory > getAllManageableMemory()) {
			TraceLog.Error("Data Chunk Memory management failure. Available memory:" +
			    availableMemory + " is greater than max available memory " +
			    "by " + (availableMemory - getAllManageableMemory()));
			availableMemory = getAllManageableMemory();
	    }
	}
	
	/**
	 * Give back a given size of memory.
	 */
	@Override
	public synchronized void giveBackDataChunkSizeAsFree(long size) {
		availableMemory += size;
	    
    	if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Return as free:" + size + ". " +
                "Available memory:" + getAvailableMemory());
        }
    	
    	sanityTestMem();
	}


	// Getters & Setters
	
    @Override
    public final synchronized long getAvailableMemory() {
        return availableMemory;
    }
    

}
