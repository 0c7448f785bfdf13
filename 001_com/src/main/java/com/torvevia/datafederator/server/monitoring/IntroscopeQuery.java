package com.torvevia.datafederator.server.monitoring;

/**
 * Keeps the status flags of a query (running, analyzing, optimizing, waiting, executing, canceling) and whether it is
 * consuming memory or disk. The counter methods are placeholders.
 */
public class IntroscopeQuery {

    protected boolean isRunning = false;
    protected boolean isSQLRunning = false;
    protected boolean isAnalyzing = false;
    protected boolean isOptimizing = false;
    protected boolean isWaiting = false;
    protected boolean isExecuting = false;
    protected boolean isCanceling = false;
    
    // Memory consumer
    protected boolean isDiskConsuming = false;
    protected boolean isMemoryConsuming = false;
    

    /**
     * Resets every status flag that is currently set.
     */
    protected final void stopAll() {
    	if (isMemoryConsuming) stopMemoryConsuming();
    	if (isDiskConsuming) stopDiskConsuming();
    	if (isRunning)  stop();
    	if (isSQLRunning)  stopSQL();
    	if (isAnalyzing)  stopAnalyzing();
    	if (isOptimizing)  stopOptimizing();
    	if (isWaiting)  stopWaiting();
    	if (isExecuting)  stopExecuting();
    	if (isCanceling)  stopCanceling();
    }
    
    /**
     * Intentionally empty: the counter methods record nothing.
     */
    protected final synchronized void incrementOutputTuples() {
    }

    protected final synchronized void incrementInputTuples() {
    }

    /**
     * Starts memory consuming. No nesting is tracked: the flag is simply set.
     * 
     */
    protected final synchronized void startMemoryConsuming() {
        isMemoryConsuming = true;
    }

    /**
     * Stops memory consuming.
     * 
     */
    protected final synchronized void stopMemoryConsuming() {
        isMemoryConsuming = false;
    }

    /**
     * Starts disk consuming. No nesting is tracked: the flag is simply set.
     * 
     */
    protected final synchronized void startDiskConsuming() {
    	isDiskConsuming = true;
    }

    /**
     * Stops disk consuming. There is no check at this level to see if memory consuming is ongoing.
     * 
     */
    protected final synchronized void stopDiskConsuming() {
    	isDiskConsuming = false;
    }

    protected final synchronized void start() {
        isRunning = true;
    }

    protected final synchronized void stop() {
        isRunning = false;
    }


    protected final synchronized void startSQL() {
        isSQLRunning = true;
    }

    protected final synchronized void stopSQL() {
        isSQLRunning = false;
    }

    protected final synchronized void startAnalyzing() {
        isAnalyzing = true;
    }

    protected final synchronized void stopAnalyzing() {
        isAnalyzing = false;
    }

    protected final synchronized void startOptimizing() {
        isOptimizing = true;
    }

    protected final synchronized void stopOptimizing() {
        isOptimizing = false;
    }

    protected final synchronized void startWaiting() {
        isWaiting = true;
    }

    protected final synchronized void stopWaiting() {
        isWaiting = false;
    }

    protected final synchronized void startExecuting() {
        isExecuting = true;
    }

    protected final synchronized void stopExecuting() {
        isExecuting = false;
    }

    protected final synchronized void startCanceling() {
        isCanceling = true;
    }

    protected final synchronized void stopCanceling() {
        isCanceling = false;
    }

    protected final synchronized void incrementFailedQueries() {
    }

    /**
     * Dispatches the increment to the method matching the workload measure.
     */
    protected final synchronized void incrementLevelBasedMeasure(ServerInfo.QueryWorkloadInfo measure, String level) {
        // A null measure throws NullPointerException at the switch; measures other than these
        // three are ignored.
        switch (measure) {
            case QUERY_EXECUTION_TIME:
                incrementLevelBasedExecutionTimeMeasure(level);
                break;
            case QUERY_ACCUMULATED_INPUT_CARDINALITY:
                incrementLevelBasedInputMeasure(level);
                break;
            case QUERY_ACCUMULATED_NB_SUBQUERIES:
                incrementLevelBasedSubqueriesMeasure(level);
                break;
            default: // nothing
                break;
        }
    }

    private final synchronized void incrementLevelBasedExecutionTimeMeasure(String level) {
    }

    private final synchronized void incrementLevelBasedSubqueriesMeasure(String level) {
    }

    private final synchronized void incrementLevelBasedInputMeasure(String level) {
    }
}
