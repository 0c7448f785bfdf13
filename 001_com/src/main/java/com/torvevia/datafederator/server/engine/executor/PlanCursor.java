/*
 * Wraps an executable plan as the root node that a result set reads rows from. The constructor
 * walks the plan tree to collect its cache nodes, records whether the plan consumes memory, and
 * creates the connector manager for the query. prepareRS opens the plan at once, or, for
 * memory-consuming plans, first registers with the global memory manager while holding its lock
 * and opens only if registration yields a query memory manager; readyForOpen opens such a plan
 * later, once a manager is supplied. Rows advance through nextInternal and columns are read from
 * inputVariables through typed getters. Any LeSelectException is recorded and closes the cursor,
 * and closing releases the plan, caches, registration, disk proxy and connections.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.LSResultSetImpl;
import com.torvevia.datafederator.server.engine.Query;
import com.torvevia.datafederator.server.engine.QueryCursor;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.GlobalMemoryManagerImpl;
import com.torvevia.datafederator.server.engine.executor.connector.Connector;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorManager;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The internal interface to open and close a plan.
 */

public final class PlanCursor extends ExecutableMemoryConsumerNode implements QueryCursor {
    /**
     * The input plan.
     */
    public ExecutableNode plan;

    /**
     * Keep track of wasNull.
     */
    private boolean wasNull = false;

    /**
     * Checked by closeInternal and cancelInternal so that a closed cursor does no further work;
     * set only once closing has finished.
     */
    private boolean isClosed = false;
    private boolean isOpened = false;

    /**
     * Copied from the plan in the constructor; it decides whether opening and closing go through
     * the global memory manager and its lock.
     */
    private boolean isMemoryConsuming = false;

    /**
     * Set in prepareRS even when registration returns no manager, so closeInternal unregisters
     * every cursor that tried to register.
     */
    private boolean isRegistered = false;

    /**
     * Created by prepareRS; readyForOpen calls setReadyForOpen on it, so prepareRS must run before
     * readyForOpen.
     */
    private LSResultSetImpl rs = null;

    /**
     * Stays null until register returns a manager or readyForOpen supplies one.
     */
    private QueryMemoryManager queryMM = null;

    private GlobalMemoryManager globalMM = null;

    /**
     * Filled from the plan tree in the constructor and created lazily, so it stays null when the
     * plan holds no cache nodes.
     */
    private Vector<Cache> cacheNodeList = null;

    /**
     * Hands out connectors through getWrapperConnection and is closed at the end of closeInternal.
     */
    private ConnectorManager wm;

    /**
     * constructor.
     *
     * @param plan
     *        an executable plan
     * @param queryContext
     *        the server query context
     */
    public PlanCursor(ExecutableNode plan, ServerQueryContext queryContext) throws LeSelectException {
        super(0, queryContext);

        this.plan = plan;
        this.queryContext = queryContext;
        // The global memory manager also serves as the lock object shared by prepareRS and
        // closeInternal.
        this.globalMM = ResourceManager.getInstance().getMemoryManager();
        registerAllCacheNodes(plan);
        queryContext.setPlanCursor(this);
        isMemoryConsuming = plan.doesConsumeMemory();
        getOperatorContext().setOutputSchema(plan.outputSchema);
        setInputVariables(plan);
        wm = new ConnectorManager(queryContext);
    }

    public LSResultSet prepareRS(ConnectionContext connectionContext, final Query q) throws LeSelectException {
        if (isMemoryConsuming) {
            // For memory consuming queries,
            // 1) try to register the query in MM
            // 2) open the query if possible
            // 3) create result set
            // Registration and opening are done while holding the MM lock.
            synchronized (globalMM) {
                // A null result means the query cannot get memory now; the plan is then left
                // unopened, but the result set is still created, and opening waits for
                // readyForOpen.
                queryMM = globalMM.register(this);
                isOpened = (queryMM != null);
                isRegistered = true;
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Plan is opening");
                }
                if (isOpened) {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Plan is opened and ready to execute");
                    }
                    open(); // do the actual opening of the plan.
                }
                // The result set is built inside the lock in this branch, so it exists before the
                // lock is released.
                rs = new LSResultSetImpl(connectionContext, q, queryContext, this);
            }
        } else {
            // For non-memory consuming queries,
            // simply open them.
            isOpened = true;
            open();
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Plan is opened and ready to execute");
            }
            rs = new LSResultSetImpl(connectionContext, q, queryContext, this);
        }

        return rs;
    }

    // The queryMM should be not null at this point.
    public void readyForOpen(QueryMemoryManager queryMM) throws LeSelectException {
        this.queryMM = queryMM;
        open(); // do the actual opening of the plan.
        isOpened = true;
        rs.setReadyForOpen();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Plan is now opened and ready to execute");
        }
    }

    /**
     * Pulls the next row from the plan; on failure the exception is recorded on the query info,
     * the cursor is closed and the same exception is rethrown.
     */
    protected boolean nextInternal() throws LeSelectException {
        boolean hasNext = false;
        try {
            hasNext = plan.next();
        } catch (LeSelectException e) {
            queryContext.getQueryInfo().setException(e);
            close(e);
            throw e;
        }
        return (hasNext);
    }

    /**
     * Records the exception on the query info before delegating to close().
     */
    void close(LeSelectException exception) {
        queryContext.getQueryInfo().setException(exception);
        close();
    }

    protected void closeInternal() {
        // A repeated close only logs the query id and returns, so the plan is closed and
        // unregistered at most once.
        if (isClosed) {
            TraceLog.S("Query " + queryContext.getQueryID() + " is already closed");
            return;
        }
        if (isMemoryConsuming) {
            // Closing and unregistering are done while holding the MM lock,
            // as in prepareRS.
            synchronized (globalMM) {
                // isClosed is checked again under the lock because another thread may close the
                // cursor between the first check and taking the lock.
                if (!isClosed) {
                    closeInputPlan();
                    // Unregister only if prepareRS attempted registration, since a cursor that was
                    // never prepared was never registered.
                    if (isRegistered) globalMM.unregister(this);
                    isClosed = true;
                    isOpened = false;
                }
            }
        } else {
            closeInputPlan();
            isClosed = true;
            isOpened = false;
        }
        // These releases follow the first close in both branches, after the plan has been closed.
        GlobalMemoryManagerImpl.getInstance().releaseDiskProxy(queryContext);
        TraceLog.S("Releasing connections");
        wm.close();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Plan cursor is closed");
        }
    }

    /**
     * Each step has its own try so that a failure closing the plan still lets the caches be
     * cleared; failures are logged as warnings and never rethrown.
     */
    private void closeInputPlan() {
        try {
            plan.close();
        } catch (Exception e) {
            TraceLog.Warning(e, "Closing plan");
        }
        plan = null;
        try {
            clearCacheNodes();
        } catch (Exception e) {
            TraceLog.Warning(e, "Closing plan");
        }
        plan = null;
    }

    /**
     * Forwards cancellation to the plan unless the cursor is already closed.
     */
    protected void cancelInternal() {
        if (isClosed) {
            TraceLog.S("Query " + queryContext.getQueryID() + " is already closed");
            return;
        }
        plan.cancel();
    }

    /**
     * Reports the null flag set by the most recent getter call.
     */
    public boolean wasNull() throws LeSelectException {
        return wasNull;
    }

    /**
     * Each typed getter uses the same pattern: wasNull is taken from the variable's isNull before
     * conversion, idx indexes inputVariables directly, and a conversion LeSelectException closes
     * the cursor before it is rethrown.
     */
    public String getString(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].stringValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public BigDecimal getBigDecimal(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].decimalValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public boolean getBoolean(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].booleanValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public int getInt(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].intValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public double getDouble(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].doubleValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public InputStream getBinaryStream(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].binaryValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public Timestamp getTimestamp(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].timestampValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public Date getDate(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].dateValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public Time getTime(int idx) throws LeSelectException {
        try {
            wasNull = inputVariables[idx].isNull;
            return inputVariables[idx].timeValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    public Blob getBlob(int columnIndex) throws LeSelectException {
        try {
            wasNull = inputVariables[columnIndex].isNull;
            return inputVariables[columnIndex].blobValue();
        } catch (LeSelectException e) {
            close(e);
            throw e;
        }
    }

    /**
     * Marks the column as null without reading inputVariables, so the next wasNull call returns
     * true.
     */
    public Object getNull(int idx) throws LeSelectException {
        wasNull = true;
        return null;
    }

    /**
     * Example: with indentation 4 and doIndent true, the indent string is a newline followed by 6
     * spaces, giving "PlanCursor(" plus that indent, then the plan's text at indentation 6, then
     * ")".
     */
    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId)
    {
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        int indexSpaces;
        String commaStr;

        if (doIndent) {
            indentStr.append("\n");
            for (indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr.append(" ");
            }
        }

        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }

        // add operator name
        outBuffer.append("PlanCursor(");
        outBuffer.append(indentStr);

        // add the plan
        plan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

        // end
        outBuffer.append(")");
    }

    /**
     * Adds nothing to the graph and returns nodeCount unchanged.
     */
    public int toDotString(StringBuffer sb, int nodeCount) {
        // PlanCursor is not graphed
        return (nodeCount++);
    }

    /**
     * Memory use is decided entirely by the wrapped plan.
     */
    protected boolean doesConsumeMemory() {
        return plan.doesConsumeMemory();
    }

    /**
     * Get the min memory to run this plan in multi-pass fashion.
     *
     * @return the min memory required
     */
    public long getMinMemory() throws LeSelectException {
        // For all pipe-chains given, find the pipechain that requires the maximum
        // memory
        // to run. This min memory needed for the plan.
        long minMemory = 0;
        // The plan's minimum is the largest chain minimum: for chains needing 10 and 40, the
        // result is 40; with no chains it is 0.
        for (MultiPipeChain pc : getMultiPipeChains()) {
            long pcMinMemory = pc.getMinMemory();
            if (pcMinMemory > minMemory) minMemory = pcMinMemory;
        }
        return minMemory;
    }

    public List<MultiPipeChain> getMultiPipeChains() throws LeSelectException {
        return MultiPipeChainFactory.generateMultiPipeChains(this, plan);
    }


    public QueryMemoryManager getMemoryManager() {
        return this.queryMM;
    }

    public ServerQueryContext getQueryContext() {
        return queryContext;
    }

    public LSResultSet getResultSet() {
        return this.rs;
    }

    public boolean isOpened() {
        return this.isOpened;
    }

    public boolean isClosed() {
        return this.isClosed;
    }

    protected void openInternal() throws LeSelectException {
        isOpened = true;
        plan.open();
    }

    public int[] getOutputSizes() throws LeSelectException {
        // Sizes and scales are fetched from the plan once and cached in the inherited fields;
        // output types are fetched again on each call.
        if (outputSizes != null) return outputSizes;
        outputSizes = plan.getOutputSizes();
        return outputSizes;
    }

    public int[] getOutputScales() throws LeSelectException {
        if (outputScales != null) return outputScales;
        outputScales = plan.getOutputScales();
        return outputScales;
    }

    public int[] getOutputTypes() throws LeSelectException {
        return plan.getOutputTypes();
    }

    public int getOutputType(int index) {
        return plan.getOutputType(index);
    }

    // walk through the tree and register all cache nodes
    private void registerAllCacheNodes(ExecutableNode plan) {

        // Breadth-first walk that uses the list as a queue; only children that are executable
        // nodes are followed, and every cache node met is registered.
        ExecutableNode currNode = plan;
        List<ExecutableNode> nodes = new ArrayList<ExecutableNode>();
        nodes.add(currNode);

        while (!nodes.isEmpty()) {
            currNode = nodes.remove(0);
            if (NodeType.isCache(currNode)) {
                registerCacheNode((Cache) currNode);
            }

            Node[] children = currNode.getInputNodes();
            if (children != null) {
                for (Node child : children) {
                    if (NodeType.isExecutableNode(child)) {
                        nodes.add((ExecutableNode) child);
                    }
                }
            }
        }
    }

    /**
     * Creates the vector on first use; the list keeps duplicates, so a node added twice appears
     * twice.
     */
    private boolean registerCacheNode(Cache node) {
        if (cacheNodeList == null) {
            cacheNodeList = new Vector<Cache>();
        }
        return cacheNodeList.add(node);
    }

    /**
     * Clears every registered cache; with no caches registered it does nothing.
     */
    private void clearCacheNodes() {
        if (cacheNodeList != null) {
            for (Cache cache : cacheNodeList) {
                cache.clear();
            }
        }
    }

    /**
     * Linear search over the registered caches, matching only MultiAccessCache entries by id; if
     * nothing matches or no caches were registered, it throws a LeSelectInternalException.
     */
    public MultiAccessCache getMultipleCacheNode(int cacheId) throws LeSelectInternalException {
        if (cacheNodeList != null) {
            for (Cache cache : cacheNodeList) {
                if (cache instanceof MultiAccessCache) {
                    MultiAccessCache mCache = (MultiAccessCache) cache;
                    if (mCache.getCacheId().intValue() == cacheId) {
                        return mCache;
                    }
                }
            }
        }
        throw new LeSelectInternalException("cache_" + cacheId + " is not registered");
    }

    /**
     * Connections are obtained and tracked by the connector manager, which closeInternal closes.
     */
    public Connector getWrapperConnection(WrapperReference wrapperReference) throws LeSelectException {
        return this.wm.getWrapperConnection(wrapperReference);
    }

    /**
     * Marks this node as the root of the executable tree.
     */
    public int getNodeType() {
        return NodeType.ROOT;
    }
}
