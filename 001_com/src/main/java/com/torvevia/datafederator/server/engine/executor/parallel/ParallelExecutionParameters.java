package com.torvevia.datafederator.server.engine.executor.parallel;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;

/**
 * Parameters used by the parallel execution framework.<br>
 * 
 */
public class ParallelExecutionParameters
{

    /**
     * Keys read from SystemParameters each time they are used, so configuration changes take
     * effect on later calls.
     */
    public static final String PARALLEL_SOURCE_QUERY_ENABLED_KEY = "ACTIVATE_PARALLEL_SOURCE_QUERY_EXECUTION";
    public static final String CONCURRENT_QUERY_PER_DATA_SOURCE_KEY = "MAX_CONCURRENT_QUERY_PER_DATA_SOURCE";
    public static final String TIMEOUT_HANDLER_ACTIVATION_INTERVAL_KEY = "DEFAULT_TIMEOUT_HANDLER_ACTIVATION_INTERVAL";

    /**
     * Return the maximum number of query that can be run concurrently on a data source.
     * 
     * @return the maximum number of concurrent queries on a data source.
     */
    public static int getConcurrentQueryPerDataSource()
    {
        try
        {
            return SystemParameters.getInstance().getInt(CONCURRENT_QUERY_PER_DATA_SOURCE_KEY);
        }
        catch (LeSelectException e)
        {
            // A missing or invalid parameter is treated as unrecoverable and becomes an unchecked
            // LeSelectFatalError.
            throw new LeSelectFatalError(e);
        }
    }

    /**
     * Return the activation interval of the timeout handler.<br>
     * 
     * @return the timeout handler activation interval.
     */
    public static int getTimeoutHandlerActivationInterval()
    {
        try
        {
            return SystemParameters.getInstance().getInt(TIMEOUT_HANDLER_ACTIVATION_INTERVAL_KEY);
        }
        catch (LeSelectException e)
        {
            throw new LeSelectFatalError(e);
        }
    }

    /**
     * Indicate if the parallel source query execution is enabled or not.
     * 
     * @return True when the parallel source query execution is enabled, False otherwise.
     */
    public static boolean isParallelExecutionEnabled()
    {
        try
        {
            return SystemParameters.getInstance().getBoolean(PARALLEL_SOURCE_QUERY_ENABLED_KEY);
        }
        catch (LeSelectException e)
        {
            throw new LeSelectFatalError(e);
        }
    }

}
