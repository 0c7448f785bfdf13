package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;
import com.torvevia.datafederator.server.communication.ebus.module.ORBSessionContext;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.params.UnknownParameterException;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;
import java.util.TimeZone;

/**
 * A pool of data chunks for transmission to the result set managers in client
 * JVM.
 * <p>
 * Contains a number of
 * {@link com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.ManagedDataChunk}
 * buffers, filled by a master thread and consumed by a slave thread.
 */
public abstract class DataChunkPool {

    /** name of the system parameter holding the default timezone adjustment algorithm */
    private static final String DEFAULT_TIMEZONE_ADJUSTMENT_ALGORITHM = "DEFAULT_TIMEZONE_ADJUSTMENT_ALGORITHM";

    // Maximum number of chunks created during the lifetime of this pool
    private final int maxChunks;

    // Result set meta data of this data chunk pool
    private final LSResultSetMetaData resultSetMetaData;

    // Number of rows in a chunk of binary data
    private int dataChunkRows;

    // Manager for blob chunks
    private final BlobChunkManager blobChunkManager;

    // The total size of data in this chunk (the real occupied size)
    private long memSize;

    // Base size of this chunk (the rough estimation of the memory managed)
    private long baseSize;

    // Expected size of one record of this chunk
    private long estimatedTupleSize;

    // Base size of one record of this chunk
    private long baseTupleSize;

    // the chunk does not contain any more data
    protected boolean wasLast;

    // did the tuples sizes get configured correctly
    private boolean tupleSizesConfigured;

    // Timezone
    private TimeZone clientJVMTimezone;

    // timezone adjustment algorithm selected for this datachunk pool.
    // -1 if unknown and should be set to the parameterized default
    private int timezoneAdjustAlg;

    /**
     * Also passed to the blob chunk manager. The constructor dereferences context, so a null
     * context fails at once.
     */
    private final AbstractMaster master;

    // ------ Constructor

    DataChunkPool(int chunks, LSResultSetMetaData resultSetMetaData,
        ORBSessionContext context, AbstractMaster master) throws SQLException {

        // Basic data chunk pool characteristics
        this.maxChunks = chunks;
        this.resultSetMetaData = resultSetMetaData;
        this.dataChunkRows = context.getDataChunkRows();

        this.master = master;

        this.blobChunkManager = new BlobChunkManager(context.getBlobChunkSize(),
            master);

        this.clientJVMTimezone = context.getClientJVMTimezone();

        this.wasLast = false;
        this.tupleSizesConfigured = false;

        // timezone adjustment algorithm:
        this.timezoneAdjustAlg = context.getTimezoneAdjustmentAlgorithm();

        // -1 means the session did not choose an algorithm, so the system-wide default is used.
        if (timezoneAdjustAlg == ORBSessionContext.NOT_SPECIFIED) {
            // fall back to the system parameter default
            try {
                timezoneAdjustAlg = ORBSessionContext
                    .parseTimezoneAdjustmentAlgorithm(SystemParameters
                        .getInstance().getString(
                            DEFAULT_TIMEZONE_ADJUSTMENT_ALGORITHM));
            } catch (UnknownParameterException e) {
                TraceLog
                    .Error("Internal error: System parameter DEFAULT_TIMEZONE_ADJUSTMENT_ALGORITHM not found.");
                // A missing default parameter is logged and algorithm 0 is used instead of failing
                // pool creation.
                timezoneAdjustAlg = ORBSessionContext.NONE_ADJUSTMENT;
            }
        }

        // The timezone is only traced, because it may be null when the client sent none.
        if (TraceLog.S.wouldTrace() && clientJVMTimezone != null) {
            TraceLog.S("Server default timezone:"
                + TimeZone.getDefault().getDisplayName()
                + " ; Client timezone:" + clientJVMTimezone.getDisplayName());
        }

        // Setup the sizes
        DataChunkManager.getInstance().setupSizes(this);
    }

    // ----- Main functions

    /**
     * Returns a free data chunk, for writing to it and later passing to client
     * JVM.
     * 
     * @return a free data chunk
     */
    public abstract ManagedDataChunk getFreeDataChunk() throws SQLException;

    /**
     * Queues a filled data chunk. It can then be obtained by the slave thread,
     * via getFilledDataChunk().
     * 
     * @param dChunk
     *            a filled data chunk to put in the pool
     */
    public abstract void putFilledDataChunk(ManagedDataChunk dChunk);

    /**
     * Returns a data chunk to the pool as free after its data was read.
     * 
     * @param dChunk
     *            the data chunk to return
     */
    public abstract void returnFreeDataChunk(ManagedDataChunk dChunk);

    public abstract boolean isAllChunksFilled();

    /**
     * Removes the first filled data chunk from list and frees it.
     */
    public abstract void freeFirstFilledDataChunk();

    /**
     * Returns a data chunk containing new data.
     * 
     * @return a data chunk filled with new data
     */
    public abstract ManagedDataChunk getFilledDataChunk();

    /**
     * Returns true if there is a filled data chunk available.
     */
    public abstract boolean isDataChunkFilled();

    // Getters & setters

    final int getDataChunkRows() {
        return dataChunkRows;
    }

    final int getMaxChunks() {
        return maxChunks;
    }

    abstract int getMaxEverCreatedChunks();

    final LSResultSetMetaData getResultSetMetaData() {
        return resultSetMetaData;
    }

    final BlobChunkManager getBlobChunkManager() {
        return blobChunkManager;
    }

    // Gets if this was the last chunk.
    public final boolean isDataEnd() {
        return wasLast;
    }

    /**
     * Returns the real size of the data in this data chunk pool.
     */
    public final long getDataChunkSize() {
        // Set through setDataChunkSize, apparently by the size setup, and separate from the
        // per-chunk declared sizes tracked by the memory manager.
        return memSize;
    }

    public TimeZone getClientJVMTimezone() {
        return clientJVMTimezone;
    }

    /**
     * Closes the pool.
     */
    public abstract boolean close();

    /**
     * Returns the base (estimated, under-evaluated) size of this data chunk.
     */
    public final long getBaseSize() {
        return baseSize;
    }

    /**
     * Set up base (estimated, under-evaluated) size of this data chunk.
     */
    public final void setBaseSize(long baseSize) {
        this.baseSize = baseSize;
    }

    /**
     * Set the real size of data in this chunk.
     * 
     * @param memSize
     *            the memSize to set
     */
    public final void setDataChunkSize(long memSize) {
        this.memSize = memSize;
    }

    /**
     * Did the tuple sizes get configured
     */
    public boolean isTupleSizesConfigured() {
        return tupleSizesConfigured;
    }

    /**
     * The flag is set only after the tuple sizes are assigned; the trace reads them, so callers
     * should set the sizes first.
     */
    public void setTupleSizesConfigured() {
        this.tupleSizesConfigured = true;
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Data chunk pool tuple sizes configured. Base tuple size:"
                + getBaseTupleSize()
                + ". Estimated tuple size:"
                + getEstimatedTupleSize());
        }
    }

    /**
     * Returns the expected size of one record of this data chunk pool.
     */
    public long getEstimatedTupleSize() {
        return estimatedTupleSize;
    }

    /**
     * Set up the expected size of one record of this chunk.
     */
    public final void setEstimatedTupleSize(long estimatedTupleSize) {
        this.estimatedTupleSize = estimatedTupleSize;
    }

    /**
     * Set up the current number of dataChunk rows.
     */
    public final void setDataChunkRows(int dataChunkRows) {
        this.dataChunkRows = dataChunkRows;
    }

    /**
     * Returns the base (estimated, under-evaluated) size of one record of this
     * data chunk pool.
     */
    public long getBaseTupleSize() {
        return baseTupleSize;
    }

    /**
     * Set up base size of one record of this chunk.
     */
    public final void setBaseTupleSize(long baseTupleSize) {
        this.baseTupleSize = baseTupleSize;
    }

    /**
     * Traces the estimated and the real size of the data chunk.
     */
    protected final void readjustSizes(ManagedDataChunk dChunk) {

        // Only traced here; the memory manager's accounting is not changed by this method.
        long realSize = dChunk.getDeclaredSize();

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Estimated data chunk size:" + getDataChunkSize()
                + ". "
                + "Real data chunk size:"
                + realSize);
        }
    }

    /**
     * Empty hook that subclasses may override when a filled chunk is removed.
     */
    protected void introscopeNotifyRemoveFilledDataChunk() {
        // empty method
    }

    public int getTimezoneAdjustAlg() {
        return timezoneAdjustAlg;
    }

}
