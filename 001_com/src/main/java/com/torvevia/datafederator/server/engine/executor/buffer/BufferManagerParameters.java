package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.SystemParameters;

/**
 * Singleton holding the executor buffer settings read from SystemParameters. Values stay at their
 * defaults until refresh() runs, which getInstance() does on first use.
 */
public class BufferManagerParameters {

    // --- Parameters names
    /** Page size */
    public final static String CORE_BM_PAGE_SIZE_PARAMETER = "EXECUTOR_BUFFER_SIZE"; //$NON-NLS-1$
    /** MPL : Max number of concurrent queries */
    public final static String CORE_BM_MAX_CONCURRENT_QUERIES_PARAMETER = "MAX_CONCURRENT_MEMORY_CONSUMING_QUERIES"; //$NON-NLS-1$
    /** Is queueing of queries possible or the query is rejected before it is entered ? */
    public final static String CORE_BM_ACCEPT_MORE_CONCURRENT_QUERIES_PARAMETER = "ACCEPT_MORE_CONCURRENT_QUERIES"; //$NON-NLS-1$
    /** MOP : Max number of concurrent operators per query */
    public final static String CORE_BM_MAX_CONCURRENT_OPERATORS_PER_QUERY_PARAMETER = "MAX_CONCURRENT_MEMORY_CONSUMING_OPERATORS"; //$NON-NLS-1$
    /** Static memory reserved for the executor */
    public final static String CORE_BM_STATIC_MEMORY_PARAMETER = "EXECUTOR_STATIC_MEMORY"; //$NON-NLS-1$
    /** Minimal number of buffer accepted for an operator */
    public final static String CORE_BM_ACCEPT_MIN_RETURN_PAGES_PARAMETER = "MIN_BUFFER_PAGES_PER_OPERATOR"; //$NON-NLS-1$
    /**
     * Maximal part of the global buffers affected to an operator. This part should be between 0 and 1, parameter is an
     * integer between 0 & 100 for a % value
     */
    public final static String CORE_BM_MAX_OPERATOR_PART = "MAX_BUFFER_SHARE_PER_OPERATOR"; //$NON-NLS-1$
    /** Total amount of memory allocated for the executor */
    public final static String CORE_BM_MEMORY_SIZE = "EXECUTOR_TOTAL_MEMORY"; //$NON-NLS-1$
    /** Part of the memory reserved to the buffer management overhead */
    public final static String CORE_BM_OVERHEAD = "EXECUTOR_BUFFER_OVERHEAD"; //$NON-NLS-1$
    /** Default size (in bytes) of a tuple */
    public final static String CORE_BM_DEFAULT_TUPLE_SIZE = "AVG_SIZE_OF_BUFFER_ROW"; //$NON-NLS-1$

    // --- Parameters values
    /**
     * Minimal number of buffer accepted for an operator. This number is used to delay the allocation of pages just
     * before page accesses.
     */
    private int minPagesPerOperator;

    /** Queueing of queries supported ? */
    private boolean acceptMoreConcurrentQueries;

    /** Maximal number of concurrent queries */
    private int maxConcurrentQueries;

    /** Maximal part of the global buffers of a query affected to an operator, as a percentage between 0 and 100 */
    private int maxOperatorPart;

    /** Maximal number of memory operators per query */
    private int maxMemOpPerQuery;

    /** Page size */
    private int bufferSize;

    /** Default size (in bytes) of a tuple in memory allocated for pages */
    private int averageTupleSize;

    /** Size of the memory allocated for the server */
    private long executorMemorySize = -1;

    /** Percentage of the memory allocated for the server */
    private int executorMemoryPercentage = -1;

    /** Size of the memory allocated for the server as reserved memory */
    private long executorStaticMemorySize = -1;

    /** Percentage of the memory allocated for the server as reserved memory */
    private int executorStaticMemoryPercentage = -1;

    /** Part of the physical memory reserved to the buffer management overhead */
    private int overheadPercentage = 0;

    // --- Singleton
    private static BufferManagerParameters instance = null;

    /**
     * Return the BufferManagerParametes instance
     * 
     * @return the only instance available in the system
     * @throws LeSelectException
     */
    public static BufferManagerParameters getInstance() throws LeSelectException {
        // This lazy creation is not synchronized, so two threads calling it first at the same
        // moment can each build an instance and each run refresh().
        if (instance == null) {
            instance = new BufferManagerParameters();
            instance.refresh();
        }
        return instance;
    }

    /**
     * constructor
     * 
     * @throws LeSelectException
     */
    private BufferManagerParameters() throws LeSelectException {
    }

    /**
     * refresh the content of parameters
     * 
     * @throws LeSelectException
     */
    public synchronized void refresh() throws LeSelectException {
        // Each scalar value is read in turn and compared with its previous value. The flag is set
        // when a scalar value differs from the old one, so the global memory manager is
        // re-initialised after a change.
        SystemParameters params = SystemParameters.getInstance();
        boolean needsGlobalInit = false;

        int oldValue = minPagesPerOperator;
        minPagesPerOperator = params.getInt(CORE_BM_ACCEPT_MIN_RETURN_PAGES_PARAMETER);
        needsGlobalInit |= (oldValue != minPagesPerOperator);

        boolean oldBoolean = acceptMoreConcurrentQueries;
        acceptMoreConcurrentQueries = params.getBoolean(CORE_BM_ACCEPT_MORE_CONCURRENT_QUERIES_PARAMETER);
        needsGlobalInit |= (oldBoolean != acceptMoreConcurrentQueries);

        oldValue = maxConcurrentQueries;
        maxConcurrentQueries = params.getInt(CORE_BM_MAX_CONCURRENT_QUERIES_PARAMETER);
        needsGlobalInit |= (oldValue != maxConcurrentQueries);

        oldValue = maxOperatorPart;
        maxOperatorPart = params.getInt(CORE_BM_MAX_OPERATOR_PART);
        needsGlobalInit |= (oldValue != maxOperatorPart);

        oldValue = bufferSize;
        bufferSize = params.getInt(CORE_BM_PAGE_SIZE_PARAMETER);
        needsGlobalInit |= (oldValue != bufferSize);

        oldValue = averageTupleSize;
        averageTupleSize = params.getInt(CORE_BM_DEFAULT_TUPLE_SIZE);
        needsGlobalInit |= (oldValue != averageTupleSize);

        oldValue = maxMemOpPerQuery;
        maxMemOpPerQuery = params.getInt(CORE_BM_MAX_CONCURRENT_OPERATORS_PER_QUERY_PARAMETER);
        needsGlobalInit |= (oldValue != maxMemOpPerQuery);

        // Specific parsing for executor memory parameter
        long oldMemorySize = executorMemorySize;
        int oldMemoryPercentage = executorMemoryPercentage;
        long oldStaticMemorySize = executorStaticMemorySize;
        int oldStaticMemoryPercentage = executorStaticMemoryPercentage;
        executorMemorySize = -1;
        // All four memory fields go back to -1 before parsing. Only one of size or percentage is
        // then set for each parameter, so -1 tells callers which form was given.
        executorMemoryPercentage = -1;
        executorStaticMemorySize = -1;
        executorStaticMemoryPercentage = -1;
        String memoryParam = params.getString(CORE_BM_MEMORY_SIZE).trim();
        // The parsed values are compared with the values saved before the reset.
        parseExecutorMemoryParameter(memoryParam);
        needsGlobalInit |= (oldMemorySize != executorMemorySize) || (oldMemoryPercentage != executorMemoryPercentage);

        // Specific parsing for overhead parameter
        memoryParam = params.getString(CORE_BM_OVERHEAD).trim();
        needsGlobalInit |= parseOverheadParameter(memoryParam);

        // Specific parsing for executor static memory parameter
        memoryParam = params.getString(CORE_BM_STATIC_MEMORY_PARAMETER);
        parseExecutorStaticMemoryParameter(memoryParam);
        needsGlobalInit |= (oldStaticMemorySize != executorStaticMemorySize) || (oldStaticMemoryPercentage != executorStaticMemoryPercentage);

        if (needsGlobalInit) {
            // Runs while this object's lock is held, so initParameters must not need this lock
            // from another thread.
            GlobalMemoryManagerImpl.getInstance().initParameters();
        }
    }

    /**
     * Look for the executor memory parameter<br>
     * We expect or an integer value in M, or a percentage value and an integer value in K
     * 
     * @param memoryParam
     * @throws LeSelectException
     */
    private void parseExecutorMemoryParameter(String memoryParam) throws LeSelectException {
        // Accepts "N%" (0..100), "NM" (mebibytes) or "NK" (kibibytes), case-insensitive, and
        // throws on anything else, including an empty string. For example "512M" gives
        // 512*1024*1024 = 536870912 bytes and "64k" gives 65536 bytes. The L suffix widens the
        // math to long before multiplying, so an int size over 2047 M does not overflow. Digits
        // beyond int range make Integer.parseInt throw NumberFormatException.
        // integer value in %
        if (memoryParam.matches("(\\d)+%")) { //$NON-NLS-1$
            int memoryPercentage = Integer.parseInt(memoryParam.substring(0, memoryParam.length() - 1));
            if (memoryPercentage < 0 || memoryPercentage > 100) {
                throw BufferManagerExceptionHelper.invalidPercentage(CORE_BM_MEMORY_SIZE, memoryParam);
            }
            executorMemoryPercentage = memoryPercentage;
            // integer value in M
        } else if (memoryParam.matches("(\\d)+[mM]")) { //$NON-NLS-1$
            int byteSize = Integer.parseInt(memoryParam.substring(0, memoryParam.length() - 1));
            executorMemorySize = byteSize * 1024L * 1024L;
            // integer value in K
        } else if (memoryParam.matches("(\\d)+[kK]")) { //$NON-NLS-1$
            int byteSize = Integer.parseInt(memoryParam.substring(0, memoryParam.length() - 1));
            executorMemorySize = byteSize * 1024L;
        } else {
            throw BufferManagerExceptionHelper.invalidPattern(CORE_BM_MEMORY_SIZE, memoryParam);
        }
    }

    /**
     * Look for the executor static memory parameter<br>
     * We expect or an integer value in M, or a percentage value and an integer value in K
     * 
     * @param memoryParam
     * @throws LeSelectException
     */
    private void parseExecutorStaticMemoryParameter(String memoryParam) throws LeSelectException {
        // Same rules as the total memory parser, for the static memory fields.
        // integer value in %
        if (memoryParam.matches("(\\d)+%")) { //$NON-NLS-1$
            int memoryPercentage = Integer.parseInt(memoryParam.substring(0, memoryParam.length() - 1));
            if (memoryPercentage < 0 || memoryPercentage > 100) {
                throw BufferManagerExceptionHelper.invalidPercentage(CORE_BM_STATIC_MEMORY_PARAMETER, memoryParam);
            }
            executorStaticMemoryPercentage = memoryPercentage;
            // integer value in M
        } else if (memoryParam.matches("(\\d)+[mM]")) { //$NON-NLS-1$
            int byteSize = Integer.parseInt(memoryParam.substring(0, memoryParam.length() - 1));
            executorStaticMemorySize = byteSize * 1024L * 1024L;
            // integer value in K
        } else if (memoryParam.matches("(\\d)+[kK]")) { //$NON-NLS-1$
            int byteSize = Integer.parseInt(memoryParam.substring(0, memoryParam.length() - 1));
            executorStaticMemorySize = byteSize * 1024L;
        } else {
            throw BufferManagerExceptionHelper.invalidPattern(CORE_BM_STATIC_MEMORY_PARAMETER, memoryParam);
        }
    }

    /**
     * Look for the overhead parameter<br>
     * We expect a percentage value
     * 
     * @param memoryParam
     * @return true if changed
     * @throws LeSelectException
     */
    private boolean parseOverheadParameter(String memoryParam) throws LeSelectException {
        // Only "N%" with N from 0 to 100 is accepted. Here the field is not reset before parsing,
        // so the result is true when the value differs from last time.
        boolean isChanged = false;
        // integer value in %
        if (memoryParam.matches("(\\d)+%")) { //$NON-NLS-1$
            int memoryPercentage = Integer.parseInt(memoryParam.substring(0, memoryParam.length() - 1));
            if (memoryPercentage < 0 || memoryPercentage > 100) {
                throw BufferManagerExceptionHelper.invalidPercentage(CORE_BM_OVERHEAD, memoryParam);
            }
            isChanged = (overheadPercentage != memoryPercentage);
            overheadPercentage = memoryPercentage;
        } else {
            throw BufferManagerExceptionHelper.invalidPattern(CORE_BM_OVERHEAD, memoryParam);
        }
        return isChanged;
    }

    /**
     * Get the global MPL (Multiprogramming Level)
     * 
     * @return the maximal number of concurrent queries
     */
    public int getMPL() {
        return maxConcurrentQueries;
    }

    /**
     * Returns the per-query operator limit (MOP). It declares LeSelectException but never throws
     * it.
     */
    public int getMOP() throws LeSelectException {
        return maxMemOpPerQuery;
    }

    /**
     * Is queueing of queries supported or the query is immediately rejected ?
     * 
     * @return is queuing possible ?
     */
    public boolean getWaitingQueries() {
        return acceptMoreConcurrentQueries;
    }

    public int getMinPagesPerOperator() {
        return minPagesPerOperator;
    }

    /**
     * The stored value is a whole percentage, so 25 becomes 0.25.
     */
    public double getMaxOperatorPart() {
        return ((double) maxOperatorPart) / 100;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getDefaultTupleSize() {
        return averageTupleSize;
    }

    public long getExecutorMemorySize() {
        return executorMemorySize;
    }

    public int getExecutorMemoryPercentage() {
        return executorMemoryPercentage;
    }

    public long getExecutorStaticMemorySize() {
        return executorStaticMemorySize;
    }

    public int getExecutorStaticMemoryPercentage() {
        return executorStaticMemoryPercentage;
    }

    public int getOverheadPercentage() {
        return overheadPercentage;
    }

}
