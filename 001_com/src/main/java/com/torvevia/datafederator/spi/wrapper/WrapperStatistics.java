package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface provided by a wrapper to retrieve statistics from its data source. Statistics
 * are used by the query processor to optimize queries, especially when the server is connected
 * to multiple heterogeneous data sources.
 * This interface is optional and can be left unimplemented when the wrapper does not support
 * any statistics at all. In this case the query processor will use default values for all needed statistics.
 * 
 */

public interface WrapperStatistics
{
   /**
    * Returns the number of rows in the given source table.
    * Statistics can be computed only for actual data source tables. All special 
    * tables (dual table, stored args table) and derived tables will be ignored.
    * 
    * The parameter <code>sourceCatalog</code>, <code>sourceSchema</code> and 
    * <code>sourceTable</code> indicates which table to consider. The parameter 
    * <code>waitMode</code> permits to leave the control to the query optimizer.
    * <code>waitMode</code> can be set to <code>true</code> if query processor 
    * can wait the answer about statistics that might be expensive or to 
    * <code>false</code> if it can only leave with immediate available statistics.
    * 
    * This method is optional. The wrapper does not need to return statistics if 
    * it does not know for sure that this information is available and up to date. In 
    * this case it returns <code>null</code>. If the information is 
    * about to be computed, it can start this task and return <code>null</code> if <code>waitMode</code> is 
    * <code>false</code> or wait until the computation is ended if <code>waitMode</code> is <code>true</code>.
    * 
    * The wrapper should also set the origin and time information of the returned 
    * statistics to allow the query processor to record it in a suitable real time measurement
    * location. The query processor will care to delete out of date statistics. But it is possible
    * for the query processor to ask the wrapper to force a new value in order to refresh the
    * query processor's cached values for this parameter. These values are preserved until shutdown.
    *
    * @param sourceCatalog The table catalog name as it appears on the data source.
    * @param sourceSchema The table schema name as it appears on the data source.
    * @param sourceTable The table name as it appears on the data source.
    * @param waitMode The wait mode to be used while computing the needed statistic.
    *                 See method doc for more details on this parameter.
    * @return a <code>CountStatistic</code> containing the affected statistic.
    *           <code>StatisticWaitModeException</code> is thrown if the wrapper does not even
    *           support this wait mode. <code>null</code> is returned if 
    *           the information is not available in the given waiting context.
    * @throws StatisticWaitModeException if the wrapper does not support the given wait-mode
    * @throws WrapperException if an error occurs during the processing of this request
   */
   CountStatistic getTableCardinality( String sourceCatalog, String sourceSchema, String sourceTable,
      boolean waitMode) 
      throws StatisticWaitModeException, WrapperException;


   /**
    * Returns the number of value distinct to the one returned by this 
    * method belonging to the given source column.
    * The number of distinct values returned is the number of values found minus one.
    * This corresponds with the previously named statistic value "high key".
    * These high key values might be estimated by the source as being guessable as
    * a real high key value.
    * Statistics can be computed only for actual data source tables. All special 
    * tables (dual table, stored arguments table) and derived tables will be ignored.
    *
    * Note: We define the value of the high key by the presence of a unique index
    * involving the given table column as a single key column (only implying feature).
    * The value <code>FULL_KEY</code> is used as high key value otherwise.
    * <p><b>Range estimation formulae for column equality condition (dc_col = dc_high_key)</b>:
    * Yes = Card(table)
    * No = 2 * Card(table) / ( DistinctV(column)^1/3 +1 )
    *
    * The parameter <code>sourceCatalog</code>, <code>sourceSchema</code>, <code>
    * sourceTable</code> and <code>sourceColumn</code> indicates which column 
    * to consider. The parameter <code>waitMode</code> permits to leave the 
    * control to the query optimizer. <code>waitMode</code> can be set to 
    * <code>true</code> if query processor can wait the answer about statistics that
    * might be expensive or to <code>false</code> if it can only leave with immediate 
    * available statistics.
    *
    * This method is optional. The wrapper does not need to return statistics if 
    * it does not know for sure that this information is available and up to date. In 
    * this case it returns <code>null</code>. If the information is 
    * about to be computed, it can start this task and return <code>null</code> if <code>waitMode</code> is 
    * <code>false</code> or wait until the computation is ended if <code>waitMode</code> is <code>true</code>.
    * 
    * The wrapper should also set the origin and time information of its returned 
    * statistics to allow the query processor to record it in a suitable real time measurement
    * location. The query processor will care to delete out of date statistics. But it is possible
    * for the query processor to ask the wrapper to force a new value in order to refresh the
    * query processor's cached values for this parameter. These values are preserved until shutdown.
    *
    * @param sourceCatalog The table catalog name as it appears on the data source.
    * @param sourceSchema The table schema name as it appears on the data source.
    * @param sourceTable The table name as it appears on the data source.
    * @param sourceColumn The column name as it appears on the data source.
    * @param waitMode The wait mode to be used while computing the needed statistic.
    *                 See method doc for more details on this parameter.
    * @return a <code>CountStatistic</code> containing the affected statistic.
    *           The wrapper throws <code>StatisticWaitModeException</code> if it does not even
    *           support this wait mode. <code>null</code> is returned if it has no chance to get this 
    *           information in the given waiting context. 
    * @throws StatisticWaitModeException if the wrapper does not support the given wait-mode
    * @throws WrapperException if an error occurs during the processing of this request
   */
   CountStatistic getEstimatedDistinctValues( String sourceCatalog, String sourceSchema, String sourceTable,
      String sourceColumn, boolean waitMode) 
      throws StatisticWaitModeException, WrapperException;


   /**
    * Returns <code>true</code> if the implementation of this interface can get and return 
    * table cardinalities. 
    */
   boolean supportsTableCardinalities();

   /**
    * Returns <code>true</code> if the implementation of this interface can get and return estimated
    * column domain cardinalities.
    */
   boolean supportsEstimatedDistinctValues();

}


// Local Variables:
// mode: java
// tab-width: 4
// End:
