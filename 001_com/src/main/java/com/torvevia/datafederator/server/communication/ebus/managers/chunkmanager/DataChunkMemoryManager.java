package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

import com.torvevia.datafederator.server.communication.ebus.managers.EBUSManagersInstallParameters;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;
import com.torvevia.datafederator.server.legacycore.DefaultLocaleHelper;
import com.torvevia.datafederator.server.managers.ControllableManager;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.managers.LSManagerFatalError;

/**
 * Base class and factory for singleton memory manager for all {@link DataChunkPool}s.
 */
public abstract class DataChunkMemoryManager implements ControllableManager {
    
	/**
	 * Set once by the static initializer and never reassigned, so every caller shares whichever
	 * implementation the activation flag selected at class load.
	 */
	private static DataChunkMemoryManager THE_INSTANCE;

	/**
	 *  When this parameter is true, then DataChunks memory will be strictly controlled.
	 */
    private static final String ACTIVATE_DATACHUNK_MEMORY_MANAGER = 
        "com.torvevia.datafederator.communication.ebus.managers.activate_datachunk_memory_manager";
	
    /**
     * This parameter represents the size of the thread pool (the number of threads
     * that can run in parallel).
     */
    protected static final String SIZE_OF_THREADPOOL = 
        "com.torvevia.datafederator.communication.ebus.managers.size_of_threadpool";
    
    // Install parameter for the total memory given to DataChunks
    protected static final String DATA_CHUNKS_MEMORY_PARAMETER =
        "com.torvevia.datafederator.communication.ebus.managers.max_memory_for_datachunk";

	private static final String DATA_CHUNK_DESIRED_MAX_SIZE_PARAMETER =
		"com.torvevia.datafederator.communication.ebus.managers.max_estimated_size_for_datachunk";
	private static final String DATA_CHUNK_DESIRED_MIN_SIZE_PARAMETER =
		"com.torvevia.datafederator.communication.ebus.managers.min_estimated_size_for_datachunk";
	private static final String DATA_CHUNK_DESIRED_MAX_ROWS_PARAMETER =
		"com.torvevia.datafederator.communication.ebus.managers.max_rows_for_datachunk";
	
	// Static initializer for singleton
	static {
		// Read at class initialization: changing the install parameter has no effect until the
		// class is loaded again.
		boolean active = EBUSManagersInstallParameters.getInstance().getBoolean(
			DataChunkMemoryManager.ACTIVATE_DATACHUNK_MEMORY_MANAGER);
		if (active) {
			THE_INSTANCE = new DataChunkMemoryManagerImpl();
		}
		else {
			THE_INSTANCE = new DataChunkMemoryManagerVoid();
		}
	}
	
	// parameters from installation configuration
	private long dataChunkDesiredMaxSize;
	private long dataChunkDesiredMinSize;
	private int dataChunkDesiredMaxRows;
	private long dataChunkRowExpectedSize;	// max size divided by max number of rows
	
	// initial memory available for DataChunk Pools
	private long allManageableMemory;
	protected long reservedMemory;
	protected long availableMemory;
	

	/**
	 * Both subclasses run this, so an invalid parameter fails even when memory control is turned
	 * off.
	 */
	DataChunkMemoryManager() {
		String value =
			EBUSManagersInstallParameters.getInstance().getString(
				DataChunkMemoryManager.DATA_CHUNKS_MEMORY_PARAMETER);
		int noThreads =
			EBUSManagersInstallParameters.getInstance().getInt(SIZE_OF_THREADPOOL);
		
		dataChunkDesiredMaxSize =
		    EBUSManagersInstallParameters.getInstance().getInt(
		        DATA_CHUNK_DESIRED_MAX_SIZE_PARAMETER);
		dataChunkDesiredMinSize =
	        EBUSManagersInstallParameters.getInstance().getInt(
	            DATA_CHUNK_DESIRED_MIN_SIZE_PARAMETER);
		dataChunkDesiredMaxRows =
	        EBUSManagersInstallParameters.getInstance().getInt(
	            DATA_CHUNK_DESIRED_MAX_ROWS_PARAMETER);

		try {
			// Percentage
			if (value.matches("(\\d)+%")) {
				int percentage = Integer.parseInt(value.substring(0, value.length() - 1));
				
				// Parameter must be between 0 and 100
				if (percentage < 0 || percentage > 100) {
					throw new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT, DefaultLocaleHelper.getDefaultLocale(),
						"INVALID_PERCENTAGE_PARAMETER", new String[] {
							DATA_CHUNKS_MEMORY_PARAMETER
					});
				}
				
				// Multiply before dividing so small percentages are not truncated to zero, e.g. a
				// 1000000000 byte heap at 25% gives 250000000.
				availableMemory = (Runtime.getRuntime().maxMemory() * percentage) / 100;
			}
			// Megabytes
			else if (value.matches("(\\d)+[mM]")) {
				int mem = Integer.parseInt(value.substring(0, value.length() - 1));

				// Megabytes and kilobytes are decimal units (1 MB = 1000000 bytes), and the long
				// literal keeps large counts from overflowing int.
				availableMemory = mem * 1000000L;
			}
			// Kilobytes
			else if (value.matches("(\\d)+[kK]")) {
				int mem = Integer.parseInt(value.substring(0, value.length() - 1));

				availableMemory = mem * 1000L;
			}
			// Bytes
			else {
				// A plain byte count must fit in an int, so values above about 2 GB need the m or
				// % form.
				availableMemory = Integer.parseInt(value);
			}
		}
		catch (NumberFormatException e) {
			throw (LSManagerFatalError) new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT, DefaultLocaleHelper
				.getDefaultLocale(), "PARAM_ERROR", new String[] { DATA_CHUNKS_MEMORY_PARAMETER }).initCause(e);
		}
		// sanity tests on parameters
		if (dataChunkDesiredMinSize > dataChunkDesiredMaxSize) {
			throw new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT, DefaultLocaleHelper
				.getDefaultLocale(), "PARAM_VALUE_IS_TOO_BIG", new String[] {
					DATA_CHUNK_DESIRED_MIN_SIZE_PARAMETER, DATA_CHUNK_DESIRED_MAX_SIZE_PARAMETER
				});
		}
		// sanity constraint on the relation between the total mem and the one reserved for
		// proper behaviour of pools
		reservedMemory = (noThreads * dataChunkDesiredMaxSize) / 2;
		if (reservedMemory > (availableMemory / 2)) {
			reservedMemory = availableMemory / 2;
		}
		// The reserve is taken out of the pool counter here and only used as slack when readjust
		// pushes availableMemory below zero.
		availableMemory -= reservedMemory;
		// At least one maximum-size chunk must fit in what is left after the reserve.
		if (dataChunkDesiredMaxSize > availableMemory) {
			throw new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT, DefaultLocaleHelper
				.getDefaultLocale(), "PARAM_VALUE_IS_TOO_BIG", new String[] {
					DATA_CHUNK_DESIRED_MAX_SIZE_PARAMETER, DATA_CHUNKS_MEMORY_PARAMETER
				});
		}

		// Integer division: 1000000 bytes over 3000 rows gives 333 bytes per row. Zero max rows
		// throws ArithmeticException here.
		dataChunkRowExpectedSize = dataChunkDesiredMaxSize / dataChunkDesiredMaxRows;
		
		// The ceiling against which returned memory is clamped and oversized requests are
		// rejected.
		allManageableMemory = availableMemory;
	}
	
	public static final DataChunkMemoryManager getInstance() {
		return THE_INSTANCE;
	}
	
	/**
	 * Test if this data chunk can be taken, and if so, then decrement available memory.
	 * Used for real chunks, of a size of {@link #getDataChunkDesiredMaxSize()}
	 * @return size of chunk
	 */
	public abstract long testAndTakeDataChunk();
	
	/**
	 * Test if this data chunk can be taken, and if so, then decrement available memory.
	 * @return true if there was enough memory to store that data chunk.
	 * @throws if the pool is not big enough to accommodate chunk - if asked chunk's size is 
	 * in fact greater than the max memory available for all pools 
	 */
	public abstract boolean testAndTakeDataChunkSize(long size, AbstractMaster master)
		throws LSManagerException;

	/**
	 * Test if this data chunk can be taken, and of so, then decrement available memory.
	 * @param dataChunkRows is the number of rows of the to be chunk
	 * @return the size of the chunk, the number of rows times the expected row size.
	 * @throws when the pool is not big enough to accommodate the chunk.
	 */
	public abstract long testAndTakeDataChunkRows(int dataChunkRows, AbstractMaster master)
		throws LSManagerException;

	/**
	 * Re-adjust for the new size of filled datachunk.
	 */
	public abstract void readjust(ManagedDataChunk fChunk, long newSize);
	
	/**
	 * Give back the declared size of a chunk.
	 */
	public abstract void giveBackDataChunkAsFree(ManagedDataChunk dChunk);
	
	/**
	 * Give back a given size of memory.
	 */
	public abstract void giveBackDataChunkSizeAsFree(long size);
	
	
	// Getters & Setters
	
	public final long getDataChunkDesiredMinSize() {
		return dataChunkDesiredMinSize;
	}

	public final int getDataChunkDesiredMaxRows() {
		return dataChunkDesiredMaxRows;
	}

	public final long getDataChunkDesiredMaxSize() {
		return dataChunkDesiredMaxSize;
	}

	public long getDataChunkRowExpectedSize() {
		return dataChunkRowExpectedSize;
	}

	public abstract long getAvailableMemory();
	
	public final long getAllManageableMemory() {
		return allManageableMemory;
	}

}
