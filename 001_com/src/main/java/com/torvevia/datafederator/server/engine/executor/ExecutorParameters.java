package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;

/**
 * Handles the parameters relative to the executor that can be modified by the user.
 */
public class ExecutorParameters {

	static final String CORE_QUERYENGINE_DISTINCT_NBPARTITIONS_PARAMETER = "NUM_PARTITIONS_FOR_DISTINCT_OPERATOR";

	static final String CORE_QUERYENGINE_MERGEAGGREGATE_NBPARTITIONS_PARAMETER = "NUMBER_OF_PARTITIONS_FOR_MERGE_AGGREGATE_RULE";

	static final String CORE_QUERYENGINE_ORDERAGGREGATE_NBPARTITIONS_PARAMETER = "NUMBER_OF_PARTITIONS_FOR_ORDER_AGGREGATE_RULE";

	/** Parameter name : number of partitions to be used for the HashJoinOperator */
	static final String CORE_QUERYENGINE_HASHJOIN_NBPARTITIONS_PARAMETER = "NUMBER_OF_PARTITIONS_FOR_HASH_JOIN_OPERATOR";

	/**
	 * The minimum size for memory consuming what goes into a hash table.
	 */
	static final String CORE_QUERYENGINE_BUFFERHASHTABLESIZEMIN_PARAMETER = "MIN_SIZE_FOR_BUFFER_HASH_TABLE";

	/** Parameter name : maximum number of partitions to be used for the hash operators */
	static final String CORE_QUERYENGINE_HASH_MAXPARTITIONS_PARAMETER = "MAX_PARTITIONS_FOR_HASH_OPERATORS";

	/** Parameter name : max size of the query history stored */
	static final String CORE_QUERYENGINE_HISTORYSIZE = "QUERY_HISTORY_SIZE";

	/** Parameter name : max number of threads for a union operator */
	static final String MAX_THREADS_IN_UNION_PARAMETER = "MAX_THREADS_IN_UNION_OPERATOR";

	/** Parameter name : maximum memory size used in the dimension cache for semi-joins */
	static final String SEMI_JOIN_DIMENSION_CACHE_MEMORY_SIZE = "SEMI_JOIN_DIMENSION_CACHE_MEMORY_SIZE";

	/** Parameter name : activation or not of the runtime cardinality limit on semi-join dimensions */
	static final String ACTIVATE_SEMI_JOIN_DIMENSION_RUNTIME_CARDINALITY_LIMIT = "ACTIVATE_SEMI_JOIN_DIMENSION_RUNTIME_CARDINALITY_LIMIT";

	/** Parameter name : semi-join execution strategies */
	static final String SEMI_JOIN_EXECUTION_STRATEGIES = "SEMI_JOIN_EXECUTION_STRATEGIES";

	/** Parameter name : max estimated size for strings or decimals */
	static final String MAX_ESTIMATED_SIZE = "MAX_ESTIMATED_SIZE_FOR_STRINGS_OR_DECIMALS";

	private int bufferHashTableSizeMin;

	private int distinctNbPartitions;

	private int hashMaxPartitions;

	private int hashJoinNbPartitions;

	private int mergeAggregateNbPartitions;

	private int orderAggregateNbPartitions;

	private int maxThreadsInUnion;

	/**
	 * Reads every cached executor parameter once, when the object is built. Later changes to the
	 * system parameters do not reach an existing instance, apart from the static getters and
	 * getMaxEstimatedSize, which read them on every call.
	 */
	public ExecutorParameters() {
		SystemParameters systemParameters = SystemParameters.getInstance();
		// Initialize parameters storing values
		try {
			bufferHashTableSizeMin = systemParameters
					.getInt(CORE_QUERYENGINE_BUFFERHASHTABLESIZEMIN_PARAMETER);
			distinctNbPartitions = systemParameters
					.getInt(CORE_QUERYENGINE_DISTINCT_NBPARTITIONS_PARAMETER);
			hashMaxPartitions = systemParameters
					.getInt(CORE_QUERYENGINE_HASH_MAXPARTITIONS_PARAMETER);
			hashJoinNbPartitions = systemParameters
					.getInt(CORE_QUERYENGINE_HASHJOIN_NBPARTITIONS_PARAMETER);
			mergeAggregateNbPartitions = systemParameters
					.getInt(CORE_QUERYENGINE_MERGEAGGREGATE_NBPARTITIONS_PARAMETER);
			orderAggregateNbPartitions = systemParameters
					.getInt(CORE_QUERYENGINE_ORDERAGGREGATE_NBPARTITIONS_PARAMETER);
			maxThreadsInUnion = systemParameters
					.getInt(MAX_THREADS_IN_UNION_PARAMETER);
		} catch (LeSelectException e) {
			// A missing or unreadable parameter is treated as unrecoverable: the checked exception
			// is wrapped in a fatal error, so construction never returns with some fields left at
			// 0.
			throw new LeSelectFatalError(e);
		}
	}

	public int getBufferHashTableSizeMin() {
		return bufferHashTableSizeMin;
	}

	public int getDistinctNbPartitions() {
		return distinctNbPartitions;
	}

	/** Returns the number of partitions to be used for the HashJoinOperator */
	public int getHashJoinNbPartitions() {
		return hashJoinNbPartitions;
	}

	/** Returns the maximum number of partitions to be used for all hash operators */
	public int getHashMaxPartitions() {
		return hashMaxPartitions;
	}

	/** Returns the maximum number of threads for a union operator */
	public int getMaxThreadsInUnion() {
		return maxThreadsInUnion;
	}

	public int getMergeAggregateNbPartitions() {
		return mergeAggregateNbPartitions;
	}

	public int getOrderAggregateNbPartitions() {
		return orderAggregateNbPartitions;
	}

	/** Returns the maximum size of the semi-join dimension cache */
	public static int getSemiJoinDimensionMemorySize() {
		// The value is read on every call, so a change takes effect at once. The stored value is
		// in kilobytes, so 512 gives 524288 bytes. A value above about 2097151 overflows int when
		// multiplied.
		try {
			// parameter value is in kilobytes
			return SystemParameters.getInstance().getInt(SEMI_JOIN_DIMENSION_CACHE_MEMORY_SIZE) * 1024;
		} catch (LeSelectException e) {
			throw new LeSelectFatalError(e);
		}
	}

	/** Returns true if and only if semi-join construction is triggered according to the dimension number
	 * of rows (known at runtime)
	 */
	public static boolean isSemiJoinDimensionLimitActivated() {
		// Read on every call rather than cached, like the other static getters.
		try {
			return SystemParameters.getInstance().getBoolean(ACTIVATE_SEMI_JOIN_DIMENSION_RUNTIME_CARDINALITY_LIMIT);
		} catch (LeSelectException e) {
			throw new LeSelectFatalError(e);
		}
	}

	/** Returns the semi-join execution strategy ordered list */
	public static String getSemiJoinStrategyPreferenceOrder() {
		// The raw string is returned unparsed; callers are responsible for reading the order out
		// of it.
		try {
			return SystemParameters.getInstance().getString(SEMI_JOIN_EXECUTION_STRATEGIES);
		} catch (LeSelectException e) {
			throw new LeSelectFatalError(e);
		}
	}

	/** Returns the number of queries kept in the query history queue */
	public static int getHistorySize() {
		try {
			return SystemParameters.getInstance().getInt(CORE_QUERYENGINE_HISTORYSIZE);
		} catch (LeSelectException e) {
			throw new LeSelectFatalError(e);
		}
	}

	/**
	 * Unlike the cached fields, this is read fresh on each call, even though it is an instance
	 * method.
	 */
	public int getMaxEstimatedSize() {
		try {
			return SystemParameters.getInstance().getInt(MAX_ESTIMATED_SIZE);
		} catch (LeSelectException e) {
			throw new LeSelectFatalError(e);
		}
		
	}

}
