package com.torvevia.datafederator.server.monitoring;

import com.torvevia.datafederator.server.engine.executor.ExecutableNode;
import com.torvevia.datafederator.server.engine.executor.Node;
import com.torvevia.datafederator.server.engine.executor.NodeType;
import com.torvevia.datafederator.server.engine.executor.Schema;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Context that keeps information about an operator's executions:
 * <ul>
 * <li>Type of operator (TABLE, JOIN...)</li>
 * <li>unique id inside the query</li>
 * <li>Query info it belongs to</li>
 * <li>List of contexts of the operator's children</li>
 * <li>The running executions and a bounded history of closed executions (OperatorExecutionInfo)</li>
 * </ul>
 * Shared/global counters are incremented at the end of each execution.
 */
public class OperatorInfo implements Comparable<OperatorInfo> {

    /**
     * Operator status (internal to history)
     */
    public enum OperatorInfoStatus {
        // We can register an operation without any executions
        REGISTERED, // No executions yet
        EXECUTING, // an execution was registered
        CLOSED // close was called
    }

    /**
     * Moves from REGISTERED to EXECUTING on the first registered execution and to CLOSED only
     * through close().
     */
    private OperatorInfoStatus status;

    // Cumulated values
    long cumulatedSubmitTime = 0;
    long cumulatedExecutionTime = 0;
    long cumulatedOutputTupleCount = 0;
    long outputTupleSize = 0L;
    long cumulatedOutputDataSize = 0; // size computed using the schema

    boolean hasPerformedIO = false;

    protected int nbExecution = 0;
    protected int executionOrdinal = 0;

    Schema outputSchema = null;

    OperatorInfo[] inputContexts;

    boolean isMonitoringEnabled = false;

    boolean hasBeenMonitored = false;
    boolean isExecuting = false;

    OperatorExecutionInfo currentExecutionContext;
    Exception exception;

    private final int opType;
    private final String opTypeName;

    private final int operatorId;

    QueryInfo queryInfo;

    List<OperatorExecutionInfo> history;
    List<OperatorExecutionInfo> running;

    boolean isClosed = false;

    private long startFirstExecutionTimestamp = -1;

    private long endLastExecutionTimestamp = -1;

    public static final String MAX_EXECUTION_SUBQUERIES = "MAX_EXECUTIONS_PER_SUBQUERY_IN_HISTORY";

    /**
     * @param type the operator type
     * @param opId the operator id
     * @param queryInfo the query info it belongs to
     * @param inputContexts the contexts of the operator's children
     */
    public OperatorInfo(int type, int opId, QueryInfo queryInfo, OperatorInfo[] inputContexts) {
        status = OperatorInfoStatus.REGISTERED;
        opType = type;
        opTypeName = NodeType.nodeTypeToString(opType);
        operatorId = opId;
        cumulatedExecutionTime = 0;
        cumulatedSubmitTime = 0;
        cumulatedOutputTupleCount = 0;
        outputTupleSize = 0L;
        cumulatedOutputDataSize = 0L;

        this.queryInfo = queryInfo;
        this.inputContexts = inputContexts;

        history = new ArrayList<OperatorExecutionInfo>();
        running = new ArrayList<OperatorExecutionInfo>();

        // at start it is supposed to be disabled
        setMonitoringEnabled();
    }

    public OperatorInfo(ExecutableNode operator) {
        this(operator.getNodeType(), operator.getId(), operator.getQueryContext().getQueryInfo(), null);
    }

    /**
     * Creates a new execution info for this operator; it gets an executionOrdinal when it is started.
     * 
     * @return a new instance of OperatorExecutionInfo
     */
    public synchronized OperatorExecutionInfo createExecutionInfo() {
        return new OperatorExecutionInfo(this);
    }

    /**
     * Only reached from OperatorExecutionInfo.startExecuting, which guards against double
     * registration.
     */
    protected synchronized void registerExecution(OperatorExecutionInfo context) {
        running.add(context);
        nbExecution++;
        status = OperatorInfoStatus.EXECUTING;
        if (startFirstExecutionTimestamp == -1) {
            startFirstExecutionTimestamp = context.getStartExecutionTimestamp();
        }
    }

    /**
     * Called when an execution is closed
     * 
     * @param execution the closed execution
     */
    protected synchronized void unregisterExecution(OperatorExecutionInfo execution) {
        if (running.contains(execution)) {
            running.remove(execution);
        } else {
            TraceLog.S("Operator " + getOperatorID() + "Instance" + execution.getExecutionOrdinal()
                    + " is not registered in running executions");
            // An execution that was never registered, or was already unregistered, is not added to
            // the history again.
            return; //avoid double adding to history by this way
        }
        if (history.contains(execution)) {
            TraceLog.S("Opertor " + getOperatorID() + "Instance" + execution.getExecutionOrdinal()
                    + " is already registered in the execution history");
            return;
        }
        addHistory(execution);
        if (isMonitoringEnabled()) {
            // update my stats only if the execution was actually started
            if (execution.startExecutionTimestamp > 0) {
                long submitExecutionTime = 0;
                long outputTupleCount = execution.getOutputTupleCount();

                // increment counters
                cumulatedSubmitTime += submitExecutionTime;
                // getExecutionTime is measured up to now rather than to the end timestamp, so it
                // includes time spent after closing.
                cumulatedExecutionTime += execution.getExecutionTime();
                cumulatedOutputTupleCount += outputTupleCount;
                // Requires setOutputSchema to have been called; a null schema throws
                // NullPointerException here.
                outputTupleSize = outputSchema.getTupleSize();
                // Arguments are passed as tuple count then tuple size, while
                // OperatorExecutionInfo.getOutputDataSize passes them the other way round.
                cumulatedOutputDataSize += getDataSize(execution.pageSize, outputTupleCount, outputSchema.getTupleSize());
            }
        }
        // even if monitoring is disabled update the closing timestamp
        endLastExecutionTimestamp = execution.getEndExecutionTimestamp();
    }

    protected synchronized void addHistory(OperatorExecutionInfo context) {
        if (history.contains(context))
            return;
        history.add(context);

        // the history size is bounded by a system parameter
        int maxExecutionInHistory = -1;
        try {
            // A parameter read failure is fatal rather than falling back to a default.
            maxExecutionInHistory = SystemParameters.getInstance().getInt(MAX_EXECUTION_SUBQUERIES);
        } catch (LeSelectException e) {
            throw new LeSelectFatalError(e);
        }
        if (maxExecutionInHistory <= 0) {
            maxExecutionInHistory = 1; // if value is set to 0 then we will have at least the current execution (because
            // we added it just before)
        }
        // Only one entry is removed per call, so the history stays bounded only if the limit does
        // not shrink between calls.
        if (history.size() > maxExecutionInHistory) {
            history.remove(0); // remove the first one, the interesting data in most cases being the last ones
        }
    }

    public List<OperatorExecutionInfo> getHistory() {
        // A shallow copy lets callers iterate without holding the lock, but the executions
        // themselves are shared.
        @SuppressWarnings("unchecked")
        List<OperatorExecutionInfo> result = (List<OperatorExecutionInfo>) ((ArrayList<OperatorExecutionInfo>) history)
                .clone();
        return result;
    }

    public List<OperatorExecutionInfo> getRunning() {
        @SuppressWarnings("unchecked")
        List<OperatorExecutionInfo> result = (List<OperatorExecutionInfo>) ((ArrayList<OperatorExecutionInfo>) running)
                .clone();
        return result;
    }

    /**
     * The closed total plus the live values of running executions; the same pattern holds for
     * tuple count and execution time.
     */
    public double getCumulatedOutputDataSize() {
        double result = cumulatedOutputDataSize;
        for (OperatorExecutionInfo exec: getRunning()) {
            result += exec.getOutputDataSize();
        }
        return result;
    }

    public long getOutputTupleSize() {
        return outputTupleSize;
    }

    public long getCumulatedTupleCount() {
        long result = cumulatedOutputTupleCount;
        for (OperatorExecutionInfo exec: getRunning()) {
            result += exec.getOutputTupleCount();
        }
        return result;
    }

    public long getCumulatedExecutionTime() {
        long result = cumulatedExecutionTime;
        for (OperatorExecutionInfo exec: getRunning()) {
            result += exec.getExecutionTime();
        }
        return result;
    }

    /**
     * Before the first execution the start is -1, so the result is the current time plus one
     * rather than a duration.
     */
    public Long getTotalTime() {
        if (status == OperatorInfoStatus.CLOSED) {
            return getCloseTimestamp() - getStartTimestamp();
        } else {
            return System.currentTimeMillis() - getStartTimestamp(); // still executing
        }
    }

    public long getStartTimestamp() {
        return startFirstExecutionTimestamp;
    }

    public long getCloseTimestamp() {
        if (status == OperatorInfoStatus.CLOSED) {
            return endLastExecutionTimestamp;
        } else {
            return -1; // still executing
        }
    }

    public int getNbExecution() {
        return nbExecution;
    }

    public int getNbRunningInstances() {
          return running.size();
    }
    
    /**
     * Counts executions that have been unregistered from the running list.
     */
    public int getNbExecutedInstances() {
          return getNbExecution() - getNbRunningInstances();
    };
    
    public int getNbPlannedExecution() { // not yet reachable...
        return 0;
    }
    
    public Schema getOutputSchema() {
        return outputSchema;
    }

    public int getOperatorType() {
        return opType;
    }

    public String getOperatorTypeName() {
        return opTypeName;
    }

    public int getOperatorID() {
        return operatorId;
    }

    public String getQueryID() {
        return queryInfo.getQueryID();
    }

    /**
     * Simplified ID: short query id and operator id
     */
    public String getSimplifiedQueryOperatorId() {
        return queryInfo.getShortQueryID() + "/" + getOperatorID();
    }

    public void setOutputSchema(Schema schema) {
        outputSchema = schema;
    }

    
    /**
     * Return the data size as tuple size times tuple count, or 0 when the tuple size or the page size is 0.
     */
    public static double getDataSize(long pageSize, long tupleCount, long tupleSize) {
        // A zero page size means the buffer parameters could not be read, so no size is reported.
        // For example tuple size 40 and 1000 tuples give 40000.0.
        if (tupleSize == 0 || pageSize == 0) {
            return 0;
        }
        return ((double)tupleSize) * tupleCount;
    }

    public boolean isMonitoringEnabled() {
        return isMonitoringEnabled;
    }

    /**
     * Tells whether this operator context has used disk
     * 
     */
    public boolean hasPerformedIO() {
        return hasPerformedIO;
    }

    /**
     * Always leaves monitoring off, so setException never stores the exception and the counters in
     * unregisterExecution are not updated.
     */
    protected void setMonitoringEnabled() {
        // At creation, monitoring of the operator is always disabled.
        isMonitoringEnabled = false;
    }

    /**
     * Marks this operator context as using disk
     * 
     */
    public void setPerformedIO() {
        hasPerformedIO = true;
    }

    public void setException(Exception e) {
        if (isMonitoringEnabled())
            exception = e;
    }

    /**
     * Status becomes CLOSED regardless of running executions; getCloseTimestamp then returns the
     * last recorded end.
     */
    public void close() {
        isClosed = true;
        status = OperatorInfoStatus.CLOSED;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Nothing is monitored at operator level.
     */
    public void monitor() {
    }

    /**
     * Used to create a new ordinal for the CURRENT execution of this operator.
     * 
     * @return the new execution ordinal
     */
   protected synchronized int getNewExecutionOrdinal() {
        // Ordinals start at 1 and only grow; an execution that is not yet started keeps ordinal 0.
        executionOrdinal++;
        return executionOrdinal;
    }

    public OperatorInfo[] getInputContexts() {
        return inputContexts;
    }

    public void setInputContexts(Node[] children) {
        List<OperatorInfo> contexts = new ArrayList<OperatorInfo>();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // Only executable children are kept, so the result can be shorter than the
                // children array; a null array gives an empty one.
                if (NodeType.isExecutableNode(children[i])) {
                    contexts.add(((ExecutableNode) children[i]).getOperatorContext());
                }
            }
        }
        inputContexts = contexts.toArray(new OperatorInfo[contexts.size()]);
    }

    public void setInputContexts(OperatorInfo[] operatorContexts) {
        inputContexts = operatorContexts;
    }

    public OperatorInfoStatus getStatus() {
        return status;
    }

    @Override
    public int compareTo(OperatorInfo o) {
        // Subtraction can overflow for ids of opposite sign and large magnitude.
        return getOperatorID() - o.getOperatorID();
    }
}
