/*
 * Records one execution of an operator: execution, first-tuple and memory timestamps, output tuple
 * count, peak memory and any exception. startExecuting moves it from REGISTERED to EXECUTING,
 * takes an ordinal from its OperatorInfo and joins that operator's running list. setClosed moves
 * it to CLOSED and passes it to unregisterExecution, which adds its counters to the operator's
 * totals and its history. isMonitoringEnabled returns true here, so the guarded updates always
 * run. monitor reports the execution to the MonitorManager once.
 */
package com.torvevia.datafederator.server.monitoring;

import com.torvevia.datafederator.server.engine.executor.Schema;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferManagerParameters;
import com.torvevia.datafederator.server.engine.executor.monitor.CategoryFactory;
import com.torvevia.datafederator.server.util.monitoring.MonitorException;
import com.torvevia.datafederator.server.util.monitoring.MonitorManager;
import com.sap.tracelog.TraceLog;

/**
 * Class that keeps information for one execution of a query Operator: execution and memory timestamps, output tuple
 * count, maximum memory usage and the exception raised, if any.
 * 
 * Each execution is given an ordinal number by its OperatorInfo when it starts executing. This number identifies the
 * execution's instance inside the Operator.
 * 
 */
public class OperatorExecutionInfo {

    OperatorInfo operatorContext;

    public enum OperatorExecutionStatus {
        REGISTERED, // not yet executing
        EXECUTING,
        CLOSED
    }

    /**
     * A value of -1 means the event has not happened yet. Getters return -1 in that case, and
     * getExecutionTime returns 0 while the start is still -1.
     */
    long startExecutionTimestamp = -1;
    long firstTupleTimestamp = -1;
    long endExecutionTimestamp = -1;
    long startMemoryTimestamp = -1;
    long endMemoryTimestamp = -1;
    long maxMemoryTimestamp = -1;
    long noMoreMemoryTimestamp = -1;

    /**
     * Only setMaxMemoryUsage raises this value, and only ever upward.
     */
    long maxMem = 0;
    long outputTupleCount = 0;
    Schema outputSchema = null;
    int defaultTupleSize = 0;
    int bufferSize = 0;
    long pageSize = 0L;

    boolean isMonitoringEnabled = false;
    boolean hasPerformedIO = false;

    boolean hasBeenMonitored = false;

    protected OperatorExecutionStatus status;
    private long lastChangeStatusTime = 0;
    Exception exception = null;
    /**
     * Stays 0 until startExecuting gets an ordinal from the operator.
     */
    int executionOrdinal;

    boolean isParallel = false;

    /**
     * Create a new execution info with its associated information
     * 
     * @param operatorContext the operator context it belongs to
     */
    protected OperatorExecutionInfo(OperatorInfo operatorContext) {
        this.operatorContext = operatorContext;
        isMonitoringEnabled = operatorContext.isMonitoringEnabled();
        executionOrdinal = 0;
        status = OperatorExecutionStatus.REGISTERED;

        try {
            BufferManagerParameters params = BufferManagerParameters.getInstance();
            defaultTupleSize = params.getDefaultTupleSize();
            bufferSize = params.getBufferSize();      
            // For example, tuple size 100 and buffer size 1000 give 100000. If reading the
            // parameters throws, the error is traced and the fields not yet set stay 0, which
            // makes getOutputDataSize return 0.
            pageSize = defaultTupleSize * bufferSize;
        } catch (Exception e) {
            TraceLog.S(e, e.getMessage());
        }
    }

    /**
     * Marks the execution as started and registers it with its operator
     */
    protected void startExecuting() {
        if (isMonitoringEnabled()) {
            // Repeated calls while EXECUTING are ignored, so the ordinal is taken and the
            // execution registered once. A CLOSED execution is not EXECUTING, so calling this
            // again gives it a new ordinal.
            if (status != OperatorExecutionStatus.EXECUTING) {
                lastChangeStatusTime = System.currentTimeMillis();
                startExecutionTimestamp = lastChangeStatusTime;
                status = OperatorExecutionStatus.EXECUTING;
                executionOrdinal = operatorContext.getNewExecutionOrdinal();
                // This must come after the start timestamp is set, because registerExecution reads
                // it to record the operator's first start time.
                operatorContext.registerExecution(this);
            }
        }

    }

    /**
     * Marks the execution as closed: the accumulated counters are added to the details for all executions of this
     * operator.
     */
    public synchronized void setClosed() {
        // A second close returns here, so the operator is told only once. Closing a never-started
        // execution still reaches unregisterExecution, which finds it is not running, traces that
        // and returns.
        if (status == OperatorExecutionStatus.CLOSED) {
            return;
        }

        if (isMonitoringEnabled()) {
            lastChangeStatusTime = System.currentTimeMillis();
            endExecutionTimestamp = lastChangeStatusTime;
            status = OperatorExecutionStatus.CLOSED;
        }
        // Status and end timestamp are set first, so the operator reads final values when it
        // updates its totals.
        operatorContext.unregisterExecution(this);
    }

    /**
     * @return endExecutionTimestamp, -1 if the operator is not closed
     */
    public long getEndExecutionTimestamp() {
        return endExecutionTimestamp;
    }

    public long getEndMemoryTimestamp() {
        return endMemoryTimestamp;
    }

    public long getFirstTupleTime() {
        return firstTupleTimestamp;
    }

    public long getMaxMemoryTimestamp() {
        return maxMemoryTimestamp;
    }
    
    public int getExecutionOrdinal() {
    	return executionOrdinal;
    }

    public long getNoMoreMemoryTimestamp() {
        return noMoreMemoryTimestamp;
    }

    public Schema getOutputSchema() {
        return outputSchema;
    }

    public long getOutputTupleSize() {
        // Without a schema the tuple size is 0, which makes getOutputDataSize return 0.
        if (outputSchema == null) {
            return 0;
        } else {
            return outputSchema.getTupleSize();
        }
    }

    public long getOutputTupleCount() {
        return outputTupleCount;
    }

    /**
     * Return the amount of data produced by the operator.
     */
    public double getOutputDataSize() {
        // For example, 50 tuples of size 20 with a non-zero page size give 1000.0.
        return OperatorInfo.getDataSize(pageSize, getOutputTupleSize(), getOutputTupleCount());
    }

    public long getStartExecutionTimestamp() {
        return startExecutionTimestamp;
    }
    
    public long getStartMemoryTimestamp() {
        return startMemoryTimestamp;
    }
    

    public long getFetchingTime() {
        // When closed, this returns end minus start: 1000 to 1250 gives 250. While executing it
        // returns the time elapsed so far, and while registered it returns 0.
        if (isClosed()) {
            return endExecutionTimestamp - startExecutionTimestamp;
        }
        if (isExecuting()) {
            return System.currentTimeMillis() - startExecutionTimestamp;
        }
        return 0;
    }

    public long getLastStatusChangeTimestamp() {
        return lastChangeStatusTime;
    }

    public double getMaxMemory() {
        return maxMem;
    }

    /**
     * Increments the number of output tuples
     */
    public void incrementOutputTupleCount() {
        if (isMonitoringEnabled()) {
            // Only the first increment stamps firstTupleTimestamp; later ones just count.
            if (outputTupleCount == 0) {
                firstTupleTimestamp = System.currentTimeMillis();
            }
            outputTupleCount++;
        }
    }

    /**
     * For memory consuming operators only
     */
    public void startMemoryConsuming() {
        if (isMonitoringEnabled()) {
            startMemoryTimestamp = System.currentTimeMillis();
        }
    }

    public void setOutputSchema(Schema os) {
        outputSchema = os;
    }

    public void setMaxMemoryUsage(long mem) {
        // Keeps the peak: a reading of 300 then 200 leaves 300, and the timestamp marks when 300
        // was seen.
        if (isMonitoringEnabled() && mem > maxMem) {
            maxMem = mem;
            maxMemoryTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Marks this operator context as using disk
     * 
     */
    public void setNoMoreMemoryTimestamp() {
        // This is set before the monitoring check, so the local flag is raised even if the
        // operator is not told.
        hasPerformedIO = true;
        if (isMonitoringEnabled()) {
            noMoreMemoryTimestamp = System.currentTimeMillis();
            operatorContext.setPerformedIO();
        }
    }

    public void stopMemoryConsuming() {
        if (isMonitoringEnabled()) {
            endMemoryTimestamp = System.currentTimeMillis();
        }
    }

    public String getStatusString() {
        switch (status) {
            case REGISTERED:
                return "REGISTERED";
            case EXECUTING:
                return "EXECUTING";
            case CLOSED:
                return "CLOSED";
            default:
                return "NULL";
        }
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception e) {
        exception = e;
        // The exception is also passed to the operator, which keeps it only when its own
        // monitoring is enabled.
        operatorContext.setException(e);
    }

    // instant values
    public long getExecutionTime() {
        // This is measured against the current time even after closing, unlike getFetchingTime,
        // which uses the end timestamp once closed.
        if (startExecutionTimestamp != -1) {
            return System.currentTimeMillis() - startExecutionTimestamp;
        }
        return 0;

    }

    public boolean isExecuting() {
        return (status == OperatorExecutionStatus.EXECUTING);
    }

    public boolean isClosed() {
        return (status == OperatorExecutionStatus.CLOSED);
    }

    public OperatorInfo getOperatorContext() {
        return operatorContext;
    }

    public boolean isMonitoringEnabled() {
        return true;
    }

    public boolean hasPerformedIO() {
        return hasPerformedIO;
    }

    /**
     * Builds a memory consuming operator category and sends it to the MonitorManager, once.
     */
    public void monitor() {
        // hasBeenMonitored is set even when processing throws, so a failed report is traced once
        // and not sent again.
        if (isMonitoringEnabled() && !hasBeenMonitored) {
            try {
                MonitorManager.getInstance().process(CategoryFactory.createMemoryConsumingOperatorCategory(this));
            } catch (MonitorException e) {
                TraceLog.Warning(e, e.getMessage());
            }
            hasBeenMonitored = true;
        }
    }

}
