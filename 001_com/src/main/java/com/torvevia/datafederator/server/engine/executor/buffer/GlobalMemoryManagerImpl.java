package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.LSResultSetImpl;
import com.torvevia.datafederator.server.engine.QueryCursor;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.GlobalMemoryManager;
import com.torvevia.datafederator.server.engine.executor.OperatorMemoryManager;
import com.torvevia.datafederator.server.engine.executor.QueryMemoryManager;
import com.torvevia.datafederator.server.engine.executor.ResourcesExhaustedException;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single process-wide manager that splits executor memory into a static part, reserved per
 * admitted query, and a dynamic part, lent on request; the number of admitted queries is capped by
 * MPL.
 */
public class GlobalMemoryManagerImpl implements GlobalMemoryManager {
	private static GlobalMemoryManagerImpl instance = null;
	static {
		synchronized(GlobalMemoryManagerImpl.class) {
			try{
				// Built in the static initializer so getInstance never returns null once the class
				// has loaded; a configuration error becomes a LeSelectFatalError, which makes
				// class initialization fail.
				instance = new GlobalMemoryManagerImpl();
			} catch (LeSelectException e) {
				throw new LeSelectFatalError(e);
			}
		}
	}

	public static GlobalMemoryManagerImpl getInstance() {
		return instance;
	}

	private BufferManagerParameters parameters;
	/**
	 * Memory fields
	 */
	// The queries waiting to be admitted
	private List<QueryCursor> waitingQueries = null;
	// The memory managers of the registered queries
	private List<QueryMemoryManagerImpl> registeredQueries = null;
	// The available memory for every query pages
	private long maxStaticMemory = 0;
	/**
	 * Static memory reserved for each registered query: maxStaticMemory / MPL, set by
	 * initParameters.
	 */
	private long staticMemoryPerQuery = 0;
	// The available memory for all pages
	private long maxDynamicMemory = 0;

	/**
	 * Sum of dynamic memory currently lent out; requestMemory adds to it, releaseMemory subtracts,
	 * and it must stay within maxDynamicMemory.
	 */
	private long usedDynamicMemory = 0;

	//Disk fields
	private DiskManager diskDelegate;


	/**
	 * parameters must be set before initParameters, which reads every limit from it.
	 */
	private GlobalMemoryManagerImpl() throws LeSelectException {
		this.parameters = BufferManagerParameters.getInstance();
		registeredQueries = new ArrayList<QueryMemoryManagerImpl>();
		initParameters();
		this.diskDelegate = new DiskManager();
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("GMM created with " +
					MemoryUtil.memorySizeToLongString(getMemoryCapacity()) +
					" of memory");
		}
	}

	public DiskProxy getDiskProxy(ServerQueryContext query){
		return diskDelegate.getDiskProxy(query);
	}

	public void releaseDiskProxy(ServerQueryContext query){
		diskDelegate.releaseDiskProxy(query);
	}

	/**
	 * Initializes the global parameters
	 *
	 * @throws LeSelectException
	 */
	public void initParameters() throws LeSelectException {
		// Initialize the memory values
		long maxMemory = Runtime.getRuntime().maxMemory();
		long startExecutorMemory = 0;
		// A negative percentage means the absolute executor memory size is used instead of a share
		// of the JVM heap.
		if (parameters.getExecutorMemoryPercentage() >= 0) {
			// The executor memory is computed from JVM memory value and given ratio formula
			startExecutorMemory = parameters.getExecutorMemoryPercentage() * maxMemory / 100;
		}
		else {
			// The executor memory is given by the configured executor memory size
			startExecutorMemory = parameters.getExecutorMemorySize();
		}
		// Removes the overhead share, so startMemory * (100 + overhead) / 100 is about the
		// executor memory; e.g. 1000 MB with 25% overhead gives 800 MB of buffer memory.
		long startMemory = startExecutorMemory * 100
		/ (100 + parameters.getOverheadPercentage());

		// As above, a negative percentage selects the absolute static size; the percentage applies
		// to startMemory, which has already had the overhead removed.
		if (parameters.getExecutorStaticMemoryPercentage() >= 0) {
			// The static memory size is computed by the executor memory and a given ratio
			maxStaticMemory = parameters.getExecutorStaticMemoryPercentage() * startMemory / 100;
		}
		else {
			// The static memory size is given by the configured static memory size
			maxStaticMemory = parameters.getExecutorStaticMemorySize();
		}
		// The overhead is taken off the static size a second time, whether it was derived from
		// startMemory or configured directly.
		maxStaticMemory = maxStaticMemory * 100 / (100 + parameters.getOverheadPercentage());
		// BEWARE !!!! The staticMemory should be an integer multiple of (nb of operators x MPL)
		long staticMemoryPerOperator =
			maxStaticMemory /
				parameters.getMOP() /
				parameters.getMPL();
		// Integer division then multiplication rounds down to a multiple of MOP * MPL; e.g. 1000
		// bytes with MOP=4 and MPL=8 gives 31 per operator and 992 in total.
		maxStaticMemory =
			staticMemoryPerOperator *
			parameters.getMOP() *
			parameters.getMPL();

		// Dynamic memory is whatever buffer memory the rounded static part leaves; it is negative
		// if a configured static size exceeds startMemory, and checkStaticMemorySize then rejects
		// it.
		maxDynamicMemory = startMemory - maxStaticMemory;
		usedDynamicMemory = 0;
		// Divides exactly because maxStaticMemory was just rounded to a multiple of MPL.
		staticMemoryPerQuery =
			maxStaticMemory / parameters.getMPL();
		// The wait list exists only when waiting is enabled; every other access to waitingQueries
		// must check the same flag.
		if (parameters.getWaitingQueries()) {
			waitingQueries = new ArrayList<QueryCursor>();
		}
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("maxMemory=" + MemoryUtil.memorySizeToString(Runtime.getRuntime().maxMemory()) +
						" executorMemory=" + MemoryUtil.memorySizeToString(startExecutorMemory) +
						" overhead=" + MemoryUtil.memorySizeToString(
								startExecutorMemory - startMemory) +
						" bufferMemory=" + MemoryUtil.memorySizeToString(startMemory) +
						" startStaticMemory=" + MemoryUtil.memorySizeToString(maxStaticMemory) +
						" startStaticMemory=" + maxStaticMemory +
						" startDynamicMemory=" + maxDynamicMemory +
						" maxOperatorPart=" + parameters.getMaxOperatorPart());
                     }
               // Check the initial total memory allocated to the executor
		checkMemorySize(startExecutorMemory);

		// Check the executor static memory allocated to static page frames
		checkStaticMemorySize(maxStaticMemory, startMemory);
	}

    @Override
	public void shutdown(){
            // Nothing to release
	}

	/**
	 * Checks for the initial memory size allocation to the executor.
	 *
	 * @param executorMemorySize the initial memory allocated to the executor in bytes
	 * @throws LeSelectException if the executorMemorySize is smaller than
	 * the memory taken by one page frame or if the executorMemorySize exceeds 95%
	 * of the java heap space
	 */
	private static void checkMemorySize(long executorMemorySize) throws LeSelectException {
		// The upper bound is 95% of the heap limit, reread here rather than passed in.
		long maxMemory = Runtime.getRuntime().maxMemory();
		// The minimal memory size allowed for the executor
		// is the memory needed to allocate one page frame
		long minExecutorMemory = MemoryUtil.bufferNbToBufferMemorySize(1);

		// The maximal memory size allowed for the executor (to avoid OutOfMemoryError)
		long maxExecutorMemory = 95 * maxMemory / 100;

		// At least one page frame must fit, else nothing can be buffered.
		if (executorMemorySize < minExecutorMemory) {
			String errorMessage = "MemoryManager : The executor memory size " +
				executorMemorySize + " (" +
				MemoryUtil.memorySizeToString(executorMemorySize) + ")"+
				"is inferior to the minimal memory size " +
				minExecutorMemory + " (" +
				MemoryUtil.memorySizeToString(minExecutorMemory) +
				")";
			TraceLog.Error(errorMessage);
			AdminLog.Error(errorMessage + " Increase the amount of total memory allocated to " +
						   "the executor by changing the system parameter " +
						   "EXECUTOR_TOTAL_MEMORY" +
						   " or contact the support.");
			throw BufferManagerExceptionHelper.insufficientMemory(executorMemorySize,
																  minExecutorMemory);
		}
		else if (executorMemorySize > maxExecutorMemory) {
			String errorMessage = "MemoryManager : The executor memory size "+
				executorMemorySize + " (" +
				MemoryUtil.memorySizeToString(executorMemorySize) +")" +
				" is superior to the maximal memory size "+
				maxExecutorMemory + " (" +
				MemoryUtil.memorySizeToString(maxExecutorMemory) +
				").";
			TraceLog.Error(errorMessage);
			AdminLog.Error(errorMessage +
						   " Reduce the amount of total memory allocated to " +
						   "the executor by changing the system parameter " +
						   "EXECUTOR_TOTAL_MEMORY" +
						   " or contact the support.");
			throw BufferManagerExceptionHelper.memoryOverflow(executorMemorySize,
															  maxExecutorMemory);
		}

	}

	/**
	 * Checks for the initial static memory size allocation to the executor.
	 *
	 * @param staticMemorySize the initial static memory allocated to the executor in bytes
	 * @param memorySize total memory allocated to the executor
	 * @throws LeSelectException if the staticMemorySize is smaller than
	 * the memory taken by zero page frames or if the staticMemorySize exceeds
	 * the allocated executor memory
	 */
	private static void checkStaticMemorySize(final long staticMemorySize, final long memorySize)
		throws LeSelectException {
		// The minimal static memory allows no page frame
		final long minMemory = MemoryUtil.bufferNbToBufferMemorySize(0);
		// The maximal static memory
		final long maxMemory = memorySize;

		// The lower bound is zero page frames, so this rejects only negative sizes; the upper
		// bound is the buffer memory after overhead.
		if (staticMemorySize < minMemory) {
			String errorMsg = "MemoryManager : The buffer static memory size " +
				staticMemorySize + " (" + MemoryUtil.memorySizeToString(staticMemorySize) + ")"+
				" is inferior to the minimal static memory size "+
				minMemory + " (" + MemoryUtil.memorySizeToString(minMemory) + ").";
			TraceLog.Error(errorMsg);
			AdminLog.Error(errorMsg +
						   " Increase the amount of static memory" +
						   " allocated to the executor" +
						   " by changing the system parameter " +
						   "EXECUTOR_STATIC_MEMORY" +
						   " or contact the support.");
			throw BufferManagerExceptionHelper.insufficientStaticMemory(staticMemorySize,
																		minMemory);
		}
		else if (staticMemorySize > maxMemory) {
			String errorMsg = "MemoryManager : The buffer static memory size "+
				staticMemorySize + " (" + MemoryUtil.memorySizeToString(staticMemorySize) + ")"+
				" is superior to the maximal static memory size " +
				maxMemory + " (" + MemoryUtil.memorySizeToString(maxMemory) + ").";
			TraceLog.Error(errorMsg);
			AdminLog.Error(errorMsg +
						   " Reduce the amount of static memory" +
						   " allocated to the executor" +
						   " by changing the system parameter " +
						   "EXECUTOR_STATIC_MEMORY" +
						   " or contact the support.");
			throw BufferManagerExceptionHelper.staticMemoryOverflow(staticMemorySize,
																	maxMemory);
		}
	}

	/**
	 * The register method will be called when a query needs to process.
	 * This method verifies the MPL constraint. If it is reached, the query is
	 * put in the wait list when waiting is enabled, otherwise an exception is thrown.
	 *
	 * @param query the query which registers
	 * @return an instance of MemoryManager for the query, or null if the query was put in the wait list
	 */
        @Override
    public synchronized QueryMemoryManager register(QueryCursor query) throws LeSelectException {
		int mpl = parameters.getMPL();
		// Admission is capped by MPL; above it the query either waits or fails with
		// ResourcesExhaustedException, depending on the waiting flag.
		if (registeredQueries.size() >= mpl ) {
			if (!parameters.getWaitingQueries()) {
				throw new ResourcesExhaustedException(registeredQueries.size(), mpl);
			}
			else {
				// A null return tells the caller the query is queued; it is started later from
				// unregister through readyForOpen.
				waitingQueries.add(query);
				if (TraceLog.S.wouldTrace()) {
					TraceLog.S("query #" +
							query.getQueryContext().getQueryID() +
							"put in wait list, rank " + waitingQueries.size());
				}
				query.getQueryContext().getQueryInfo()
					.setEnqueuePosition(waitingQueries.indexOf(query) + 1);
				return null;
			}
		}
		else {
			QueryMemoryManagerImpl queryManager =
				new QueryMemoryManagerImpl(this, query, staticMemoryPerQuery);
			registeredQueries.add(queryManager);
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("query registered " +
						query.getQueryContext().getQueryID());
				TraceLog.S("GMM total memory: Used " +
						MemoryUtil.memorySizeToLongString(getUsedMemory()) +
						" from " +
						MemoryUtil.memorySizeToLongString(getMemoryCapacity()));
			}
			query.getQueryContext().getQueryInfo().setEnqueuePosition(0);
			query.getQueryContext().getQueryInfo().setMemoryConsuming(true);
			return queryManager;
		}
	}

       /**
     * Unregisters a given query.
     *
     * @param requestor the query to unregister
     * @return false if the query was not registered, otherwise the result of unregistering its memory manager
     */
        @Override
	public boolean unregister(QueryCursor requestor) {
		// A query with no manager may still sit in the wait list, so cancelQuery is tried before
		// reporting it as unknown.
		QueryMemoryManager manager = getQueryMemoryManager(requestor);
		if (manager == null) {
			if(!cancelQuery(requestor)){
				TraceLog.Warning("query is not registered " +
					"or is already unregistered");
			}
			return false;
		}
		return unregister(manager);
	}

        @Override
        public synchronized boolean unregister(QueryMemoryManager manager) {
                QueryMemoryManagerImpl qManager = (QueryMemoryManagerImpl) manager;
                QueryCursor query = ((QueryMemoryManagerImpl) manager).getMemoryConsumer();
                query.getQueryContext().getQueryInfo().setMemoryConsuming(false);
                long usedMem = manager.getUsedMemory();
                // Dynamic memory the query still holds is taken back, so usedDynamicMemory does
                // not stay inflated after the query leaves.
                if (usedMem != 0) {
                        releaseMemory(qManager);
                        TraceLog.Warning("Query has not freed is memory before unregistering");
                }
                registeredQueries.remove(qManager);
                if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("query unregistered " + qManager.getMemoryConsumer().getQueryContext().getQueryID());
                        TraceLog.S("GMM total memory: Used " + MemoryUtil.memorySizeToLongString(getUsedMemory()) + " from " + MemoryUtil.memorySizeToLongString(getMemoryCapacity()));
                }

                // If needed, another queries can be accepted
                if (parameters.getWaitingQueries()) {
                        // Admits at most one waiting query per freed slot; closed cursors are
                        // dropped and the next one is tried.
                        while (waitingQueries.size() > 0) {
                                QueryCursor cursor = waitingQueries.remove(0);
                                if (!cursor.isClosed()) {
                                        try{
                                                QueryMemoryManager queryMM =
                                                        register(cursor);
                                                // Register can return null again if the limit was
                                                // reached meanwhile; the null is passed to
                                                // readyForOpen unchanged.
                                                cursor.readyForOpen(queryMM);
                                        } catch(LeSelectException e){
                                                TraceLog.Error("Cannot register query");
                                                // On failure the dequeued cursor is neither requeued
                                                // nor notified.
                                                return false;
                                        }
                                        return true;
                                }
                        }
                }
                return true;
        }

	private synchronized boolean cancelQuery(QueryCursor requestor){
		((LSResultSetImpl)requestor.getResultSet()).setReadyForOpen();
		// The wait list only exists when waiting queries are enabled
		return waitingQueries != null && waitingQueries.remove(requestor);
	}


	/**
	 * Get the query memory manager for a given query.
	 *
	 * @param query the query
	 * @return QueryMemoryManagerImpl the query memory manager of the given query if it exists in the registered queries; null otherwise
	 */
	protected synchronized QueryMemoryManagerImpl getQueryMemoryManager(QueryCursor query) {
		Iterator<QueryMemoryManagerImpl> iterator = registeredQueries.iterator();
		QueryMemoryManagerImpl qManager;
                while(iterator.hasNext()) {
                	qManager = iterator.next();
                	// Identity comparison: a manager matches only the exact cursor object it was
                	// built for.
                	if ( qManager.getMemoryConsumer() ==query) return qManager;
		}
		return null;
	}

    @Override
	public synchronized QueryMemoryManager getRegisteredMemoryHolder(QueryCursor query) {
    	return getQueryMemoryManager(query);
	}


	public synchronized List<OperatorMemoryManager> getRegisteredOperatorManagers() {
		List<OperatorMemoryManager> result = new ArrayList<OperatorMemoryManager>();
		Iterator iterator = registeredQueries.iterator();
		while(iterator.hasNext()){
			QueryMemoryManager qMM = (QueryMemoryManagerImpl) iterator.next();
			result.addAll(qMM.getRegisteredMemoryHolders());
		}
    	return result;
	}

    @Override
	public boolean isRegistered(QueryMemoryManager manager) {
		return registeredQueries.contains(manager);
	}

	/**
	 * Returns a copy of the list of registered query memory managers.
	 */
    @Override
	public synchronized List<QueryMemoryManager> getRegisteredMemoryHolders() {
		List<QueryMemoryManager> result = new ArrayList<QueryMemoryManager>(registeredQueries.size());
		result.addAll(registeredQueries);
		return result;
	}

	/**
	 * The application can ask for some dynamic memory.
	 *
	 * @param requestedMem The desired amount of memory
	 * @param manager the requesting QueryMemoryManager
	 * @return The practically given amount of memory
	 * @exception LeSelectException if the query is not already registered
	 */
    @Override
	public synchronized long requestMemory(long requestedMem, QueryMemoryManager manager)
    	throws LeSelectException {
		boolean debug = TraceLog.S.wouldTrace();
		if (debug) {
			TraceLog.S("GMM called to give " +
					MemoryUtil.memorySizeToLongString(requestedMem) +
					" to QMM");
		}

		if (!isRegistered(manager)) {
			throw BufferManagerExceptionHelper.queryNotRegistered();
		}

		long memToGive = 0;
		// Requests are never refused; they are cut down to what is free, so the result may be 0.
		long freeDynamicMemory = getFreeDynamicMemory();

		// No mandatory memory, the value to give is either the desired amount,
		// either all that remains.
		if (requestedMem < freeDynamicMemory) {
			memToGive = requestedMem;
		} else {
			memToGive = freeDynamicMemory;
		}

		usedDynamicMemory += memToGive;

		if (debug) {
			TraceLog.S("GMM gave " +
					MemoryUtil.memorySizeToLongString(memToGive) +
					" to QMM");
			TraceLog.S("GMM total memory: Used " +
					MemoryUtil.memorySizeToLongString(getUsedMemory()) +
					" from " +
					MemoryUtil.memorySizeToLongString(getMemoryCapacity()));
		}
		return memToGive;
	}

    @Override
	public synchronized void releaseMemory(QueryMemoryManager manager){
		// Returns the manager's whole current dynamic memory in one step.
		releaseMemory( ((QueryMemoryManagerImpl)manager).getDynamicMemory(),  manager);
	}

    @Override
	public synchronized void releaseMemory(long mem, QueryMemoryManager manager) {
		boolean debug = TraceLog.S.wouldTrace();
		if (debug) {
			TraceLog.S("GMM called to get back " +
					MemoryUtil.memorySizeToLongString(mem) +
					" from QMM");
		}
		// No lower bound is checked; releasing more than was lent makes usedDynamicMemory
		// negative.
		usedDynamicMemory -= mem;

		if (debug) {
			TraceLog.S("GMM got back " +
					MemoryUtil.memorySizeToLongString(mem) +
					" from QMM");
			TraceLog.S("GMM total memory: Used " +
					MemoryUtil.memorySizeToLongString(getUsedMemory()) +
					" from " +
					MemoryUtil.memorySizeToLongString(getMemoryCapacity()));
                     }
        }

    @Override
	public synchronized long getMemoryCapacity() {
		return maxStaticMemory + maxDynamicMemory;
	}

    @Override
	public synchronized long getUsedMemory() {
		return getUsedStaticMemory() + getUsedDynamicMemory();
	}

    @Override
	public synchronized long getFreeMemory() {
		return getMemoryCapacity() - getUsedMemory();
	}

	/**
	 * The amount of static memory used by the registered queries.
	 *
	 * @return the static memory used
	 */
	private synchronized long getUsedStaticMemory() {
		// Static memory counts as used for every registered query, whether or not its pages are in
		// use.
		return staticMemoryPerQuery * registeredQueries.size();
	}

	/**
	 * The amount of dynamic memory used by the registered queries.
	 *
	 * @return the dynamic memory used
	 */
	private synchronized long getUsedDynamicMemory() {
		return usedDynamicMemory;
	}

	/**
	 * The amount of free dynamic memory
	 *
	 * @return the free dynamic memory
	 */
	private synchronized long getFreeDynamicMemory() {
		return maxDynamicMemory - getUsedDynamicMemory();
	}

	/**
	 * Free static memory in bytes
	 *
	 * @return the free static memory
	 */
	private synchronized long getFreeStaticMemory() {
		return maxStaticMemory - getUsedStaticMemory();
	}

	/*************************************************************************
	 *                        RESULTSET METHODS                              *
	 ************************************************************************/

	/**
	 * Retrieves a resultset containing a row for each registered query.
	 * The column is created by using the query's toString().
	 *
	 * @param queryContext The query context.
	 * @return A resultset where each row is a query
	 */
    @Override
	public LSResultSet queryInfo(ServerQueryContext queryContext) {
		// Reads the live list without copying or locking it.
		List<QueryMemoryManagerImpl> allQMM = registeredQueries;
		// Keeps all informations.
		String[][] qInfo = new String[allQMM.size()][];
		for(int i = 0; i < qInfo.length; i++) {
			QueryMemoryManager qMM = allQMM.get(i);
			qInfo[i] = new String[1];
			qInfo[i][0] = qMM.getMemoryConsumer().toString();
		}

		// Constructs the metadata.
		String[] metadataString = new String[1];
		metadataString[0] = "RegisteredQuery";
		// Two types are given for a single column name; only the first describes the returned
		// data.
		int[] metadataType = new int[2];
		metadataType[0] = Types.VARCHAR;
		metadataType[1] = Types.INTEGER;

		return new BasicResultSet(queryContext, metadataString, metadataType, qInfo);
	}

	/**
	 * Retrieves a resultset containing a row for each operator.
	 *
	 * @return A resultset where each row is a oeprator
	 */
    @Override
	public LSResultSet operatorsInfo(ServerQueryContext queryContext) {

		// Keeps all informations.
		List<OperatorMemoryManager> allOMM = getRegisteredOperatorManagers();
		String[][] opInfo = new String[allOMM.size()][];
		ConnectionContext connectionContext = queryContext.getConnectionContext();
		for(int i = 0; i < allOMM.size(); i++) {
			OperatorMemoryManager oMM = allOMM.get(i);
			opInfo[i] = new String[2];
			opInfo[i][0] = oMM.getMemoryConsumer().toString();
			// Unless SHOW_PLAN is unlocked on the connection, operator descriptions lose
			// everything from the first "(", e.g. "Join(a=b)" becomes "Join(...)".
			if ( connectionContext == null || !connectionContext.isUnlocked("SHOW_PLAN")) {
				int index = -1;
				if ( opInfo[i][0] != null ) {
					index = opInfo[i][0].indexOf("(");
				}
				if (index != -1) opInfo[i][0] = opInfo[i][0].substring(0, index) + "(...)";
			}
			opInfo[i][1] = String.valueOf(oMM.getMemoryCapacity());
	   }

		// Constructs the metadata.
		String[] metadataString = new String[2];
		metadataString[0] = "Operator";
		metadataString[1] = "CurrentPages";
		int[] metadataType = new int[2];
		metadataType[0] = Types.VARCHAR;
		metadataType[1] = Types.INTEGER;

		return new BasicResultSet(queryContext, metadataString, metadataType, opInfo);
	}

	/**
	 * Show some information about GlobalMemoryManager
	 *
	 * @param queryContext ServerQueryContext
	 * @return LSResultSet
	 * @throws LeSelectException
	 */
    @Override
	public LSResultSet statistics(ServerQueryContext queryContext) throws LeSelectException {
		String[] metadataString = new String[3];
		metadataString[0] = "Name";
		metadataString[1] = "Current";
		metadataString[2] = "Maximum";
		int[] metadataType = new int[3];
		metadataType[0] = Types.VARCHAR;
		metadataType[1] = Types.VARCHAR;
		metadataType[2] = Types.VARCHAR;

		String[][] result = null;
		String mStr = MemoryUtil.memorySizeToString(getFreeMemory());
		String startMStr = MemoryUtil.memorySizeToString(getMemoryCapacity());

		String staticMStr = MemoryUtil.memorySizeToString(getFreeStaticMemory());
		String startStaticMStr = MemoryUtil.memorySizeToString(maxStaticMemory);

		String dynamicMStr = MemoryUtil.memorySizeToString(getFreeDynamicMemory());
		String startDynamicMStr = MemoryUtil.memorySizeToString(maxDynamicMemory);

		// The WaitingQueries row appears only when waiting is enabled, since waitingQueries is
		// otherwise null.
		if(parameters.getWaitingQueries()) {
			result = new String[][] {
					{"RunningQueries", registeredQueries.size()+"", parameters.getMPL()+""},
					{"WaitingQueries", waitingQueries.size()+"", null},
					{"TotalMemory", mStr, startMStr},
					{"StaticMemory", staticMStr, startStaticMStr},
					{"DynamicMemory", dynamicMStr, startDynamicMStr}
			};
		} else {
			result = new String[][] {
					{"RunningQueries", registeredQueries.size()+"", parameters.getMPL()+""},
					{"TotalMemory", mStr, startMStr},
					{"StaticMemory", staticMStr, startStaticMStr},
					{"DynamicMemory", dynamicMStr, startDynamicMStr}
			};
		}
		return new BasicResultSet(queryContext, metadataString, metadataType, result);
	}

	/**
	 * Return the status of the Global Memory Manager
	 *
	 * @return String
	 * @throws LeSelectException
	 */
    @Override
	public String status() throws LeSelectException {
		String mStr = MemoryUtil.memorySizeToString(getFreeMemory());
		String startMStr = MemoryUtil.memorySizeToString(getMemoryCapacity());

		String staticMStr = MemoryUtil.memorySizeToString(getFreeStaticMemory());
		String startStaticMStr = MemoryUtil.memorySizeToString(maxStaticMemory);

		String dynamicMStr = MemoryUtil.memorySizeToString(getFreeDynamicMemory());
		String startDynamicMStr = MemoryUtil.memorySizeToString(maxDynamicMemory);

		if(parameters.getWaitingQueries()) {
			return "*** STATUS BUFFER MANAGER ***\n\r" +
			" - RUNNING  QUERIES: " + registeredQueries.size() + "/" + parameters.getMPL() + "\n\r" +
			" - WAITING  QUERIES: " + waitingQueries.size() + "\n\r" +
			" - TOTAL MEMORY: " + mStr + "/" + startMStr + "\n\r" +
			" - STAT. MEMORY: " + staticMStr + "/" + startStaticMStr + "\n\r" +
			" - DYNM. MEMORY: " + dynamicMStr + "/" + startDynamicMStr;
		} else {
			return "*** STATUS BUFFER MANAGER ***\n\r" +
			" - RUNNING  QUERIES: " + registeredQueries.size() + "/" + parameters.getMPL() + "\n\r" +
			" - TOTAL MEMORY: " + mStr + "/" + startMStr + "\n\r" +
			" - STAT. MEMORY: " + staticMStr + "/" + startStaticMStr + "\n\r" +
			" - DYNM. MEMORY: " + dynamicMStr + "/" + startDynamicMStr;
		}
	}


	public long getDiskUsage() {
		return diskDelegate.getDiskUsage();
	}
}
