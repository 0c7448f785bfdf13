package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.ColumnDescription;
import com.torvevia.connectionserver.DescriptionSet;
import com.torvevia.connectionserver.Field;
import com.torvevia.connectionserver.JAVAType;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.Record;
import com.torvevia.connectionserver.ResultSet;
import com.torvevia.datafederator.spi.wrapper.CountStatistic;
import com.torvevia.datafederator.spi.wrapper.StatisticWaitModeException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.torvevia.datafederator.wrappers.Common.Databases.StatisticQuery;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;

/**
 * The Statistics class exports cardinality statistics to the Data Federator Server.
 * 
 */

class CSWrapperStatistics implements WrapperStatistics {

    private CSWrapperMetaData wrapperMetaData;

    private CSWrapperParameters configuration;

    CSWrapperStatistics(CSWrapperParameters configuration, CSWrapperMetaData wrapperMetaData) {
        this.wrapperMetaData = wrapperMetaData;
        this.configuration = configuration;
    }


    /**
     * Returns the estimation of the number of distinct values in the column.
     * 
     * <p>If <em>waitMode</em> is false, the method throws a
     * StatisticWaitModeException.
     *
     * @param column       the column. The column can be fully qualified.
     * @param waitMode	   if false the method will not execute complex queries.
     * @return				 the estimated distinct values
     */
    @Override
    public CountStatistic getEstimatedDistinctValues(String catalog, String schema, String table, String column, boolean waitMode) throws StatisticWaitModeException,
            WrapperException {

        // Callers that are not willing to wait get no estimate at all, because every estimate here
        // runs a query against the source.
        if (!waitMode) throw new StatisticWaitModeException();

        long dValues = getEstimatedDistinctValues(catalog, schema, table, column);
        // The -1 and false are passed unchanged to CountStatistic; only the distinct-value count
        // comes from the database.
        return new CountStatistic(dValues, -1L, false);
    }


    /**
     * Returns the number of rows in the specified table
     *      
     * <p>If <em>waitMode</em> is false, the method throws a
     * StatisticWaitModeException.
     * 
     * @param table		the table name.
     * @return			the number of rows in the table.
     */
    @Override
    public CountStatistic getTableCardinality(String catalog, String schema, String table, boolean waitMode) throws StatisticWaitModeException, WrapperException {
        if (!waitMode) throw new StatisticWaitModeException();

        long cardinality = getEstimatedRowCount(catalog, schema, table);
        return new CountStatistic(cardinality);
    }


    /**
     * Return true if the wrapper can evaluate the cardinality of a table.
     */
    @Override
    public boolean supportsTableCardinalities() {
        return configuration.getSupportsTableCardinality();
    }


    /**
     * Return true if the wrapper can compute the number of distinct
     * values in a column.
     */
    @Override
    public boolean supportsEstimatedDistinctValues() {
        return configuration.getSupportsColumnCardinality();
    }


    /* 
     * PRIVATE METHODS
     */
    private long getEstimatedRowCount(String catalog, String schema, String table) throws WrapperException {

        // The database type string decides which query is used. A missing DB_TYPE entry makes the
        // compareTo call throw NullPointerException.
        String dbType = wrapperMetaData.getPRM().Configuration().get("DB_TYPE");
        String tableName = wrapperMetaData.getQualifiedTableName(catalog, schema, table);

        TraceLog.S("CSWrapper Statistics-->TableName: " + tableName + ", DataBase Type: " + dbType);

        // Oracle takes catalog, schema and table separately, because its query takes the table and
        // schema as string values rather than as one qualified name.
        if (dbType.compareTo("Oracle") == 0) return getOracleEstimatedRowCount(catalog, schema, table);

        return getDefaultEstimatedRowCount(tableName);
    }

/**
 * Runs the default row count query on the given job.
 * @param job
 * @param tableName
 * @return the row count
 * @throws WrapperException 
 */
    private long getDefaultEstimatedRowCount(Job job, String tableName) throws WrapperException {
	/* this query does not depends on the selected schema */
	String query = StatisticQuery.format(StatisticQuery.DEFAULT_TABLE_CARDINALITY_QUERY, new String[] {tableName});
        // The default query is built from the qualified name, so the current schema setting has no
        // effect on it. The returned Long is unboxed here, so a query that returns no row or a
        // null value throws NullPointerException.
        long ret = executeStatisticQuery(job, query);

        if (TraceLog.S.wouldTrace()) TraceLog.S("CSWrapper-->Estimated row count for table: " + tableName + " is: " + ret);
        return ret;
    }
/**
 * Runs the default row count query on a new job.
 * @param tableName
 * @return the row count
 * @throws WrapperException 
 */
    private long getDefaultEstimatedRowCount(String tableName) throws WrapperException {
        Job job = null;

        try {
            job = wrapperMetaData.createJob();
            // The job is closed in the finally block even when the query throws. It is null only
            // if createJob itself failed.
            return getDefaultEstimatedRowCount(job, tableName);
        } finally {
        	if(job != null) {
        		job.close();
        	}
        }
    }


    /* Oracle-specific statistics query; falls back to the default query when it returns no value. */
    private long getOracleEstimatedRowCount(String catalog, String schema, String table) throws WrapperException {

        // Table and schema go through protectString because they are placed inside the query text
        // as values. The order of the array must match the placeholders of the Oracle query.
        String query = StatisticQuery.format(StatisticQuery.ORACLE_TABLE_CARDINALITY_QUERY, new String[] {StatisticQuery.protectString(table),
                StatisticQuery.protectString(schema)});
        Long ret = null;
        Job job = null;

        try {
            job = wrapperMetaData.createJob();
            ret = executeStatisticQuery(job, query);

            // No row, or a null value, means the database holds no statistics for this table. The
            // fallback reuses the same job, so it runs before the finally block closes it.
            if (ret == null) {
                /* use default query */
                return getDefaultEstimatedRowCount(job, wrapperMetaData.getQualifiedTableName(catalog, schema, table));
            }

            if (TraceLog.S.wouldTrace()) TraceLog.S("CSWrapper-->Estimated row count for table: " + schema + "." + table + " is: " + ret.longValue());

        } finally {
        	if(job != null) {
        		job.close();
        	}
        }

        // ret cannot be null here, since the null case returned early inside the try block.
        return ret.longValue();
    }


    /**
     * The array order (table, column, schema) must match the placeholders of every query passed in
     * as q.
     */
    private long getDatabaseEstimatedDistinctValues(String catalog, String schema, String table, String columnName, StatisticQuery q) throws WrapperException {

        String query = StatisticQuery.format(q, new String[] {StatisticQuery.protectString(table), StatisticQuery.protectString(columnName),
                StatisticQuery.protectString(schema)});
        Long ret = null;
        Job job = null;

        try {
            job = wrapperMetaData.createJob();
            ret = executeStatisticQuery(job, query);
            
            // The fallback passes the bare column name, not the qualified name that the generic
            // path builds with getQualifiedColumnName.
            if (ret == null) {
                return getDefaultEstimatedDistinctValues(job, wrapperMetaData.getQualifiedTableName(catalog, schema, table), columnName);
            }

            if (TraceLog.S.wouldTrace()) TraceLog.S("CSWrapper-->Estimated distinct values for table " + table + " is: " + ret.longValue());

        } finally {
        	if(job != null) {
        		job.close();
        	}

        }

        return ret.longValue();
    }


    private long getDefaultEstimatedDistinctValues(Job job, String tableName, String columnName) throws WrapperException {

        TraceLog.S("CSWrapper-->Table Name / Column Name: " + tableName + " / " + columnName);

        String query = StatisticQuery.format(StatisticQuery.DEFAULT_COLUMN_CARDINALITY_QUERY, new String[] {tableName, columnName});
        
        // Unboxing the result throws NullPointerException if the query returns no row or a null
        // value.
        long ret = executeStatisticQuery(job, query);

            if (TraceLog.S.wouldTrace()) TraceLog.S("CSWrapper-->Estimated distinct values for table " + tableName + ", column " + columnName + " is: " + ret);

        return ret;
    }


    private long getDefaultEstimatedDistinctValues(String tableName, String columnName) throws WrapperException {
        Job job = null;
        try {
            job = wrapperMetaData.createJob();
            return getDefaultEstimatedDistinctValues(job, tableName, columnName);
        } finally {
            if(job != null) {
                job.close();
            }
        }
    }


    private long getEstimatedDistinctValues(String catalog, String schema, String table, String column) throws WrapperException {

        String dbType = wrapperMetaData.getPRM().Configuration().get("DB_TYPE");
        String tableName = wrapperMetaData.getQualifiedTableName(catalog, schema, table);

        TraceLog.S("CSWrapper Statistics-->TableName: " + tableName + ", ColumnName: " + column + ", DataBase Type: " + dbType);

	// Oracle is matched by DB_TYPE, but MS Access is matched by the numeric database code from the
	// configuration.
	if (dbType.compareTo("Oracle") == 0 )
        {
          return getDatabaseEstimatedDistinctValues(catalog, schema, table, column, StatisticQuery.ORACLE_COLUMN_CARDINALITY_QUERY);
        }
          
        // 50 is the MS Access database code
        else if (configuration.getDatabaseCode() == DatabaseHelper.DATABASE_MSACCESS)
        {
          return getDatabaseEstimatedDistinctValues(catalog, schema, table, column, StatisticQuery.COLUMN_CARDINALITY_QUERY_FOR_MS_ACCESS);
        }

        // used by all other databases
        String columnName = wrapperMetaData.getQualifiedColumnName(column);

        return getDefaultEstimatedDistinctValues(tableName, columnName);
    }

    /**
     * Execute a statistic query on the database.
     * @param query The query to execute.
     * @return Value of the first column of the first record as a Long object,
     *         or null if there is no record or the value is null.
     * @throws CSWrapperException 
     */
    private Long executeStatisticQuery(Job job,String query) throws CSWrapperException {

        ResultSet statsResultSet = null;
        Long result = null;
        
        // timers for traces
        long startTime = 0;
        long stopTime = 0;
        
        try {
    	// The start time is taken only when tracing is enabled, so the elapsed time is reported
    	// only when both timestamps were taken.
    	if (TraceLog.M.wouldTrace()) {
	    TraceLog.M("Executing statistics query: " + query);
	    startTime = System.currentTimeMillis();
	}
        DescriptionSet descs = job.Describe(query);
        ColumnDescription desc0 = descs.get(0);
        // The first column is forced to be read as a Java long, whatever type the database reports
        // for it, so that getLong below can read it.
        desc0.JAVADataType(JAVAType.JAVA_Long);
        statsResultSet = job.Execute(descs);
        if (TraceLog.M.wouldTrace())
	{
	   stopTime = System.currentTimeMillis();
           TraceLog.M("Submit time is " + (stopTime - startTime) / 1000.0 + " seconds for: " + query);
	}

            Iterator iterator = statsResultSet.Records().iterator();
            // Only the first record is read, and any further rows are ignored. An empty result
            // leaves result null.
            if (iterator.hasNext()) {
                Record statsResultRecord = (Record) iterator.next();
			if(!statsResultRecord.get(0).NullData()) {
                            result = new Long(statsResultRecord.get(0).getLong());
			}
	    }
        } catch (CSException e) {
            TraceLog.S("CSWrapper-->CSException " + e.getMessage());
            // Only CSException is converted into a wrapper exception. Any other exception
            // propagates unchanged.
            throw CSWrapperException.reportedCSException(e);
        } finally {
            if (statsResultSet != null) {
                        // Errors during close are swallowed, so they never hide the result or an
                        // exception that is already being thrown.
                        try { statsResultSet.close(); } catch (Exception x) {}
            }
        }

        return result;

    }
}
