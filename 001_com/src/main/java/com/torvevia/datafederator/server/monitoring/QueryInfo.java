package com.torvevia.datafederator.server.monitoring;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class describes a query and can provide information about the query, like
 * execution time, memory used before it is closed.
 *
 */
public class QueryInfo extends IntroscopeQuery {
    public static enum Info {SEMI_JOIN_EXECUTION_STRATEGY};

    /**
     * Queries may be aggregated to one of the following types
     *
     */
    public enum QueryType {SQL_QUERY, COMMAND, PROCEDURE};

    /**
     * Timestamp used to indicate that time has not been set for a given status
     */
    private static final long TS_UNKNOWN = -1;

    public enum QueryStatus
    {
        REGISTERED,
        ANALYZING,
        OPTIMIZING,
        PREPARING_FOR_EXECUTION,
        WAITING_FOR_EXECUTION,
        READY_FOR_NEXT,
        EXECUTING,
        CLOSED,
        CANCELING,
        CANCELED
    }

    /**
     * Timestamp of the last status change. It is set at the creation of the query, and updated
     * each time the status is set.
     */
    private long lastTimestamp;

    /**
     * Current status
     */
    private QueryStatus status;

    /**
     * timestamp of start for each status
     */
    private long[] startStatusTimestamp;

    /**
     * timestamp of end for each status
     */
    private long[] endStatusTimestamp;

    /**
     * List of executing SubQueries
     */
    private ArrayList<SubmitInfo> executingSubQueries = null;

    /**
     * List of subqueries that have been executed
     */
    private ArrayList<SubmitInfo> executedSubQueries = null;

    /**
     * Information about client owning the query and current open connection
     */
    private ConnectionInfo con;

    /**
     * Prefix used for query id, if present (ie. not null)
     */
    private String prefixQueryID;

    /**
     * Complete Identifier of the query
     */
    private String queryID;

    /**
     * Short identifier of the query
     */
    private String shortQueryID;

    /**
     * Max memory usage
     */
    private long maxMemoryUsage;

    /**
     * Max number of concurrent memory operators
     */
    private int maxConcurrentMemOperator;

    /**
     * When a query is enqueue, it has only an enqueue position
     * this field keep the position in the queue.
     * when enqueuePosition == 0, the query is in first
     */
    private int enqueuePosition = -1;

    /**
     * Execution exception (unwanted)
     */
    private Exception exception;

    /**
     * text of the query (SQL prepared parameter expression, ...)
     */
    private String queryText;

    /**
     * Server where query was executed
     */
    private ServerInfo serverInfo;

    /**
     * Max number of concurrent I/O operators
     */
    private int maxConcurrentIoOperator;

    /**
     * Is the query parameterized
     */
    private boolean isParameterized;

    /**
     * Parameters values of the query (if parameters are set)
     */
    private TupleInfo paramsValues;

    /**
     * Type of the query
     */
    private QueryType queryType;

    /**
     * Nb Rows of the query
     */
    private long nbRows = 0;

    /**
     * Tuple size of the output
     */
    private int outputTupleSize;

    /**
     * rewriter status is used or not
     * */
    private boolean optimizerCacheUsed = false;

    /**
     * Indicates if disk was used during execution
     */
    private boolean isDiskUsed;

    /**
     * Map of SemiJoin strategies
     */
    private Map<Integer, String> semiJoinStrategies;

    /**
     * Calculated missing statistics time of the query
     */
    private long computeMissingStatisticsTime;

    /**
     * Number of source queries currently pre executed in parallel
     */
    private int nbPreExecutedSourceQueries = 0;

    /**
     * Highest number of source queries pre executed at the same time
     */
    private int totalPreExecutedSourceQueries = 0;

    /**
     * Create a new queryinfo
     * Set default values for the query :
     * Status REGISTERD
     * @param queryID
     * @param shortQueryID
     * @param text
     * @param serverInfo
     * @param cc
     */
    public QueryInfo(String queryID, String shortQueryID, String text, ServerInfo serverInfo, ConnectionContext cc ) {
        executingSubQueries = new ArrayList<SubmitInfo>();
        executedSubQueries = new ArrayList<SubmitInfo>();
        this.queryID = queryID;
        this.shortQueryID = shortQueryID;
        this.serverInfo = serverInfo;
        queryText = text;
        this.con = new ConnectionInfo(cc, this);
        isParameterized = false;
        this.isDiskUsed = false;
        this.semiJoinStrategies = new TreeMap<Integer, String>();
        // Both arrays are indexed by QueryStatus.ordinal(), so they are sized to the enum;
        // TS_UNKNOWN marks a status that was never entered or never left.
        int nbStatus = QueryStatus.values().length;
        startStatusTimestamp = new long[nbStatus];
        endStatusTimestamp = new long[nbStatus];
        for (int i=0; i<nbStatus; i++) {
            startStatusTimestamp[i] = TS_UNKNOWN;
            endStatusTimestamp[i] = TS_UNKNOWN;
        }
        // REGISTERED must be set first, because setStatus reads this.status.ordinal() for every
        // other status and this.status is still null here.
        setStatus(QueryStatus.REGISTERED);
    }

    /**
     * Get the status of the current query
     * @return Current status
     */
    public QueryStatus getStatus() {
        return status;
    }

    /**
     * Set the status of the current query
     * @param status new status
     */
    public void setStatus(QueryStatus status) {
        // One clock reading is used for the end of the old status, the start of the new one and
        // lastTimestamp, so adjacent intervals meet exactly.
        lastTimestamp = System.currentTimeMillis();
        if (status == QueryStatus.REGISTERED) {
            // REGISTERED only stamps its own start and never closes a previous status, and a
            // repeat call overwrites the query start time.
            startStatusTimestamp[status.ordinal()] = lastTimestamp;
        } else {
            if (status != null) {
                // This closes the status being left and overwrites any earlier end for it, so a
                // status entered more than once keeps its first start and its latest end.
                endStatusTimestamp[this.status.ordinal()] = lastTimestamp;
            }
            // Only the first entry into a status sets its start; a later re-entry keeps the
            // original start.
            if (startStatusTimestamp[status.ordinal()] == TS_UNKNOWN) {
                startStatusTimestamp[status.ordinal()] = lastTimestamp;
            }
            // Terminal statuses get an end equal to their start. EXECUTING is also closed here, so
            // its duration stops even when execution never entered EXECUTING or left it through
            // another status.
            if (status == QueryStatus.CLOSED || status == QueryStatus.CANCELED) {
                endStatusTimestamp[status.ordinal()] = lastTimestamp;
                endStatusTimestamp[QueryStatus.EXECUTING.ordinal()] = lastTimestamp;
            }
        }
        this.status = status;
        // The notification runs after the field update, so it always sees the new status.
        notifyIntroscope(status);
    }

    /**
     * Keeps the Introscope tracking in step with the status: the query-wide timer stops on CLOSED
     * or CANCELED and starts on any other status. At most one phase timer runs at a time.
     */
    private void notifyIntroscope(QueryStatus status) {
        switch(status) {
            case CANCELED:
            case CLOSED:
                if(isRunning) stop();
                break;
            default:
                if(!isRunning) start();
                break;
        }
        switch(status) {
        case ANALYZING:
            if(!isAnalyzing) {
                stopStatus();
                startAnalyzing();
            }
            break;
        case EXECUTING:
        // PREPARING_FOR_EXECUTION, EXECUTING and READY_FOR_NEXT share one timer, so moving among
        // them does not restart it.
        case PREPARING_FOR_EXECUTION:
        case READY_FOR_NEXT:
            if(!isExecuting) {
                stopStatus();
                startExecuting();
            }
            break;
        case OPTIMIZING:
            if(!isOptimizing) {
                stopStatus();
                startOptimizing();
            }
            break;
        case WAITING_FOR_EXECUTION:
            if(!isWaiting) {
                stopStatus();
                startWaiting();
            }
            break;
        case CANCELING:
            if(!isCanceling) {
                stopStatus();
                startCanceling();
            }
            break;
        // REGISTERED, CLOSED and CANCELED have no phase timer of their own; they only stop the
        // running one.
        default:
            stopStatus();
        }
    }
    /**
     * Stops whichever phase timer is active. Calling it when none is running has no effect.
     */
    private void stopStatus() {
        if(isAnalyzing) stopAnalyzing();
        if(isOptimizing) stopOptimizing();
        if(isWaiting) stopWaiting();
        if(isExecuting) stopExecuting();
        if(isCanceling) stopCanceling();
    }

    /**
     * Starts or stops tracking only when the state actually changes, so repeated calls with the
     * same value do nothing.
     */
    public void setMemoryConsuming(boolean isMemCons) {
        if(isMemCons) {
            if(!isMemoryConsuming) startMemoryConsuming();
        } else {
            if(isMemoryConsuming) stopMemoryConsuming();
        }
    }

    /**
     * Get the max memory usage of the current query. The unit in bytes.
     * @return max memory used by the query
     */
    public long getMaxMemoryUsage() {
        return maxMemoryUsage;
    }

    /**
     * Get the max number of concurrent io operators of the current query.
     * @return max nb Of concurrent io operators
     */
    public long getMaxNbConcurrentIOOperators() {
        return maxConcurrentIoOperator;
    }

    /**
     * Get the max nb of memory operators at a time of the most consuming one.
     * @return max nb Of concurrent memory operators
     */
    public long getMaxConcurrentMemOperators() {
        return maxConcurrentMemOperator;
    }



    /**
     * Did the query use memory.
     * @return true if memory was used, false if not
     */
    public boolean isMemoryUsed() {
        // The maximum only grows from its initial 0, so any positive update counts as memory used.
        return maxMemoryUsage != 0;
    }

    /**
     * Update the maximum memory used during query execution.
     * This value can be updated by the QP while executing the query,
     * or from caller directly for cache query.
     *
     * @param mem  memory since query execution started.
     */
    public void updateMaxMemoryUsage(long mem) {
        // Keeps the largest value seen and ignores smaller ones, so updates may arrive in any
        // order.
        if(mem > maxMemoryUsage) maxMemoryUsage = mem;
    }

    /**
     *  Did the query use disk.
     * @return true if disk was used, false if not.
     *
     */
    public boolean isDiskUsed() {
        return isDiskUsed;
    }

    /**
     *  Did the rewriter from the query cache is used for the query.
     * @return true if Optimized status is used, false if not.
     *
     */
    public boolean getOptimizerCacheUsed() {
        return optimizerCacheUsed;
    }

    /**
     *  Set that rewriter status is used for the query.
     *
     */
    public void setOptimizerCacheUsed(boolean status) {
        optimizerCacheUsed = status;
    }


    /**
     * Set that the query uses disk
     */
    public void setDiskUsed() {
        isDiskUsed = true;
    }

    public Long  getAnalyserTime()
    {
        return getTime(QueryStatus.ANALYZING);
    }

    public Long  getOptimizerTime()
    {
        return getTime(QueryStatus.OPTIMIZING);
    }

    public Long  getEnqueueingTime()
    {
        return getTime(QueryStatus.WAITING_FOR_EXECUTION);
    }

    public Long  getExecutingTime()
    {
        return getTime(QueryStatus.EXECUTING);
    }

    /**
     * Returns null if the status was never entered. While the status is still open, returns the
     * time elapsed so far, so repeated calls give growing values. Example: start 1000, end 1250
     * gives 250.
     */
    private Long getTime(QueryStatus status) {
        int ordinal = status.ordinal();
        if(startStatusTimestamp[ordinal] == TS_UNKNOWN) return null;
        if(endStatusTimestamp[ordinal] == TS_UNKNOWN) { //if executing status is still unfinished , time will be computed when status is changed, or when query will be closed
            return System.currentTimeMillis() - startStatusTimestamp[ordinal];
        } else {
            return endStatusTimestamp[ordinal] - startStatusTimestamp[status.ordinal()];
        }
    }

    /**
     * Get the total time for this query
     * @return total time
     */
    public Long  getTotalTime()
    {
        // While the query is still open this is a live elapsed time. After CLOSED or CANCELED it
        // is fixed at the last status change.
        if(status != QueryStatus.CLOSED && status != QueryStatus.CANCELED) {
            return System.currentTimeMillis() - getStartTimestamp();
        }
        return getLastTimestamp()-getStartTimestamp();
    }

    /**
     * Get number of executions by source query. This includes all executions
     * that have been done or are executing at the time of the call.
     * @return nb Of Subqueries to execute
     */
    public int getNbSubqueries() {
        // Counts executions, not SubmitInfo objects: one sub query executed 3 times adds 3.
        int result = 0;
        for (SubmitInfo subQuery: getSubQueries()) {
            result += subQuery.getNbExecution();
        }
        return result;
    }

    /**
     * Get a List of all the information of SubQueries executed and currently
     * executing for this query. This is provided as SubmitInfo objects.
     * @return List of SubmitQueries executed and currently executing
     */
    public List<SubmitInfo> getSubQueries() {
        // Executed sub queries come before running ones. A sub query that moves between the lists
        // while this runs may appear twice or not at all.
        List<SubmitInfo> subqueries = new ArrayList<SubmitInfo>();
        subqueries.addAll(this.executedSubQueries);
        subqueries.addAll(this.getRunningSubQueries());
        return subqueries;
    }

    /**
     * Get a List of the SubmitInfo objects currently executing for this query
     */
    public List<SubmitInfo> getRunningSubQueries() {
        // synchronisation : we may have problems to iterate if an element is added oor renoved while iterating)
        return (List<SubmitInfo>) executingSubQueries.clone();
    }

    /**
     * Get a List of all the SubmitInfo objects of past subqueries that where executed for this query
     * @return List of executed SubmitQueries
     */
    public List<SubmitInfo> getExecutedSubQueries() {
        // synchronisation : we may have problems to iterate if an element is added oor removed while iterating)
        return (List<SubmitInfo>) (executedSubQueries.clone());
    }


    /**
     * Tracks the current count and the highest count reached. Example: start, start, close, start
     * gives a current count of 2 and a peak of 2.
     */
    public synchronized void startParallelSourceQuery() {
        nbPreExecutedSourceQueries++;
        if(totalPreExecutedSourceQueries < nbPreExecutedSourceQueries) {
            totalPreExecutedSourceQueries++;
        }
    }

    /**
     * This method does not check for underflow, so an unmatched close drives the count below zero.
     */
    public synchronized void closeParallelSourceQuery() {
        nbPreExecutedSourceQueries--;
    }
    public int getNbPreExecutedSourceQueries() {
        return nbPreExecutedSourceQueries;
    }


    /**
     * Registers a running sub query.
     * @param query
     */
    protected synchronized void registerSubQuery(SubmitInfo query) {
        // contains() keeps the list free of duplicates. With ArrayList this is a linear scan by
        // equals().
        if (!executingSubQueries.contains(query)) {
            executingSubQueries.add(query);
        }
    }


    /**
     * Unregisters a running sub query and moves it to executed sub queries.
     * @param query
     */
    protected synchronized void unregisterSubQuery(SubmitInfo query) {
        // An unknown or repeated sub query is logged rather than rejected, and it is still added
        // to the history once.
        if (executingSubQueries.contains(query)) {
            executingSubQueries.remove(query);
        }else{
            TraceLog.S("SubQuery " + query.getOperatorID() + " is not registered in executing sub queries");
        }
        if (executedSubQueries.contains(query)){
            TraceLog.S("SubQuery "+  query.getOperatorID() + " is already registered in the history");
        }else{
            executedSubQueries.add(query);
        }
    }

    /**
     * Get the time taken to calculate the missing statistics for the query
     */
    public long getComputeMissingStatisticsTime() {
        return computeMissingStatisticsTime;
    }

    /**
     * Set the time taken to calculate the missing statistics for the query
     */
    public void setComputeMissingStatisticsTime(
            long computeMissingStatisticsTime) {
        this.computeMissingStatisticsTime = computeMissingStatisticsTime;
    }

    /**
     * Get last timestamp of query : to be called after query is closed
     * @return time stamp of the last status change in ms since 1970.
     */
    public long getLastTimestamp() {
        return lastTimestamp;
    }



    /**
     * sets the position in the enqueue. Default -1 means not in a queue.
     * 0 means the query is admitted; a waiting query has its rank, 1 (first) to queue length (last).
     * @param pos
     */
    public void setEnqueuePosition(int pos) {
        enqueuePosition = pos;
    }

    /**
     * 0 means this query is in first. -1 means it is not in a queue
     * @return
     */
    public int getEnqueuePosition() {
        return enqueuePosition;
    }

    /**
     * This returns true only for a query waiting in the queue (rank 1 and up, as the global memory
     * manager sets it), and false for 0 (admitted) and -1 (not queued).
     */
    public boolean isEnqueue() {
        return enqueuePosition > 0;
    }

    /**
     * Set the max concurrent memory operator.
     * @param number
     */
    public void updateMaxConcurrentMemOperator(int number) {
        if(number > maxConcurrentMemOperator) maxConcurrentMemOperator = number;
    }

    /**
     * Set the max concurrent io in operator of the query.
     * @param ioOp
     */
    public void updateMaxConcurrentIOOperator(int ioOp) {
        // The first IO operator report switches on disk tracking, even when the reported count
        // does not raise the maximum.
        if(!isDiskConsuming) startDiskConsuming();
        if(ioOp > maxConcurrentIoOperator) maxConcurrentIoOperator = ioOp;
    }

    /**
     * Get the start of query, in millisec since 1970
     * @return
     */
    public Long getStartTimestamp() {
        // Set once the constructor runs; a later setStatus(REGISTERED) moves it.
        return startStatusTimestamp[QueryStatus.REGISTERED.ordinal()];
    }

    /**
     * Return the time at which query was closed, or null if query is not already closed.
     * The time is returned in millisec since 1970
     * @return
     */
    public Long getCloseTimestamp() {
        if(status == QueryStatus.CLOSED || status == QueryStatus.CANCELED) {
            // This equals the last timestamp, because entering a terminal status stamps its end.
            return endStatusTimestamp[status.ordinal()];
        } else {
            return null;
        }
    }

    /**
     * Information about the server where query is running
     * @return
     */
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Get the query type. This is used to display aggregated view
     * of queries.
     * @return
     */
    public QueryType getQueryType() {
        return queryType;
    }

    /**
     * Set the query type.
     * @param queryType
     */
    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
        // SQL tracking only starts here and is never stopped by a later type change.
        if(queryType == QueryType.SQL_QUERY && !isSQLRunning) startSQL();
    }

    /**
     * Set a prefix for the query id
     * @param prefixQueryID
     */
    public void setPrefixQueryID(String prefixQueryID) {
        this.prefixQueryID = prefixQueryID;
    }

    /**
     * Get prefix for query ID, or null if attribute is not significant
     * @return
     */
    public String getPrefixQueryID() {
        return prefixQueryID;
    }

    /**
     * Set the execution exception
     * @param exception
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Add one row to the read results of the query
     */
    public void incrementNbRows() {
        nbRows++;
        // Each row also updates the Introscope output counter, so the two counts stay equal.
        incrementOutputTuples();
    }

    /**
     * Get the number of rows returned by the query
     * @return
     */
    public long getNbRows() {
        return nbRows;
    }

    /**
     * Get the query ID
     * @return
     */
    public String getQueryID() {
        return queryID;
    }

    /**
     * Get the exception that occured during query execution (or null if none)
     * @return
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Get the query text
     * @return
     */
    public String getQueryText() {
        return queryText;
    }

    /**
     * Set the connection info (may duplicate some info provided in constructor)
     * @param con
     */
    public void setConnectionInfo(ConnectionInfo con) {
        this.con = con;
    }

    /**
     * Get informations about the client and connection owning the query
     * @return
     */
    public ConnectionInfo getConnection() {
        return con;
    }

    /**
     * Is the query parameterized
     * @return
     */
    public boolean isParameterized() {
        return isParameterized;
    }

    /**
     * Set the parameterized state (default is false)
     * @param isParameterized
     */
    public void setParameterized(boolean isParameterized) {
        this.isParameterized = isParameterized;
    }

    /**
     * Indicates that the query is parameterized and setting the parameter values
     * @param parameters
     */
    public void setParameters(TupleInfo parameters) {
        setParameterized(true);
        paramsValues = parameters;
    }

    /**
     * Get the parameters for the query, or null if the query is not parameterized
     * @return
     */
    public TupleInfo getParameters() {
        return paramsValues;
    }

    /**
     * Execution CPU cumulated for the query; not measured, always -1
     * @return
     */
    public long getCpuUsage() {
        return -1;
    }

    /**
     * Disk usage for the query; not measured, always -1
     * @return
     */
    public long getDiskUsage() {
        return -1;
    }

    /**
     * Get the cumulated number of tuples sent between ISs and DS
     */
    public long getCumulatedInputTuplesCount() {
        long tuplesCount = 0;
        for (SubmitInfo subQuery : getSubQueries()) {
            tuplesCount += subQuery.getCumulatedTupleCount();
        }
        return tuplesCount;
    }

    /**
     * Get the cumulated data size transfered from ISs to the DS
     */
    public long getCumulatedInputDataTransfer() {
        long dataSize = 0;
        for (SubmitInfo subQuery : getSubQueries()) {
            dataSize += subQuery.getCumulatedOutputDataSize();
        }
        return dataSize;
    }

    /**
     * Return number of subqueries that have been planned; not computed, always 0
     */
    public int getNbPlannedSubqueries() {
        return 0;
    }

    /**
     * Get total size of the data sent to the client (rows times output tuple size)
     * Note that if getData() is called multiple times, all rows will be counted
     */
    public long getCumulatedOutputDataTransfer() {
        // Assumes a fixed tuple size, so this is an estimate. Example: 1000 rows times 64 bytes is
        // 64000. The result is 0 until the size is set.
        return nbRows * outputTupleSize;
    }

    /**
     * Set the size of the tuples output by the query
     */
    public void setOuputTupleSize(int outputTupleSize) {
        this.outputTupleSize = outputTupleSize;

    }

    /**
     * Set the query id directly.
     */
    public void setQueryID(String queryID) {
        this.queryID = queryID;
    }

    /**
     * Get the short version of the query id
     */
    public String getShortQueryID() {
        return shortQueryID;
    }

    /**
     * Get the requested extra information about the query, or null if unknown
     */
    public Object getInfo(Info info) {
        switch(info) {
        case SEMI_JOIN_EXECUTION_STRATEGY:
            return getSemiJoinStrategy();
        default:
            return null;
        }
    }

    /**
     * Add a semi join strategy to the query info
     */
    public void addSemiJoinStrategy(int opid, String strategy) {
        this.semiJoinStrategies.put(opid, strategy);
    }

    /**
     * Get the semi join strategies employed
     */
    public String getSemiJoinStrategy() {
        // Output is in ascending opid order because the map is a TreeMap. For example, entries 3
        // and 7 give "[3=HASH;7=LOOP]", and no entries give "[]".
        StringBuilder sb = new StringBuilder();
        boolean strategies = false;
        for (Map.Entry<Integer, String> e: semiJoinStrategies.entrySet()) {
            sb.append(e.getKey()); sb.append('='); sb.append(e.getValue()); sb.append(';');
            strategies=true;
        }
        // The trailing ';' becomes ']'. With no entries, ']' is inserted alone so that the next
        // line yields "[]".
        if(strategies) sb.setCharAt(sb.length()-1, ']'); else sb.insert(0, ']');
        sb.insert(0, '[');
        return sb.toString();
    }

    /**
     * Close the query
     */
    public void close() {
        stopAll();
    }

    /**
     * get final total of pre executed source queries
     * @return  total of pre executed source queries
     */
    public int getTotalPreExecutedSourceQueries() {
        return totalPreExecutedSourceQueries;
    }

    /**
     * Force the number of  pre executed source queries
     * @param totalPreExecutedSourceQueries
     */
    public void setTotalPreExecutedSourceQueries(int totalPreExecutedSourceQueries) {
        this.totalPreExecutedSourceQueries = totalPreExecutedSourceQueries;
    }
}
