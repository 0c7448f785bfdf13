/*
 * Estimates table row counts and column distinct-value counts for a JDBC source by running
 * statistic queries on pooled connections. The constructor borrows a connection once to read the
 * database product name and fixes productType. Each later request picks the Oracle catalog queries
 * or the default queries from that value. The Oracle path falls back to the default queries when
 * the catalog holds no figure. Each statistic query borrows its own connection and returns it
 * before the method ends, so no connection is held between calls.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.CountStatistic;
import com.torvevia.datafederator.spi.wrapper.StatisticWaitModeException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.torvevia.datafederator.wrappers.Common.Databases.StatisticQuery;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Statistics for JDBC enabled databases.  Uses the ANSI
 * runtime and syntax  statistic queries.
 *
 * @see StatisticQuery
 */
class JdbcWrapperStatistics implements WrapperStatistics {

    /** Constructor */
    JdbcWrapperStatistics(final JdbcWrapperParameters parameters, 
                          final JdbcWrapperConnection jdbcWrapperConnection,
                          final JdbcWrapperMetaData jdbcWrapperMetaData
                         ) throws JdbcWrapperException {
        wrapperMetaData = jdbcWrapperMetaData;
        this.parameters = parameters;
        this.jdbcConnectionPool = jdbcWrapperConnection.getConnectionPool();

        // The connection is needed only to read DatabaseMetaData. finally returns it on success
        // and on failure alike, and a failure is reported to the pool first.
        Connection connection = jdbcConnectionPool.acquire();
        try {
            DatabaseMetaData dmd = connection.getMetaData();
            productType = getProductType(dmd.getDatabaseProductName());                
         } catch (SQLException e) {
             jdbcConnectionPool.reportError(connection, e);
             throw JdbcWrapperExceptionHelper.reportedSQLException(e);
        } finally {
             jdbcConnectionPool.release(connection);
        }
        
    }
    
    public CountStatistic getTableCardinality(final String catalog, 
                                              final String schema, 
                                              final String tableName, 
                                              final boolean waitMode
                                             ) throws StatisticWaitModeException, WrapperException {
        // Requests are served only in wait mode, since the query runs synchronously on the calling
        // thread; without wait mode the caller gets the exception instead of a value.
        if(!waitMode) throw new StatisticWaitModeException();
        return new CountStatistic(getEstimatedRowCount(catalog, schema, tableName));
    }

    public CountStatistic getEstimatedDistinctValues(final String catalog, 
                                                     final String schema, 
                                                     final String tableName, 
                                                     final String columnName, 
                                                     final boolean waitMode
                                                    ) throws StatisticWaitModeException, WrapperException {
        if(!waitMode) throw new StatisticWaitModeException();
        // The count comes from the private overload below, which yields 0 rather than -1 when the
        // source has no figure.
        return new CountStatistic(getEstimatedDistinctValues(catalog, schema, tableName, columnName), -1, false);
    }

    public boolean supportsTableCardinalities() {
        return parameters.getSupportsTableCardinality();
    }
    
    public boolean supportsEstimatedDistinctValues() {
        return parameters.getSupportsColumnCardinality();
    }

    private long getEstimatedRowCount(final String catalog, 
                                      final String schema, 
                                      final String table
                                      
                                     ) throws WrapperException {
        long cardinality = 0;
        // productType is fixed in the constructor. Only the Oracle value has its own path; -1,
        // which comes from an unknown or null product name, takes the default query.
        switch(productType) {
            case ORACLE_PRODUCT:
                cardinality = getOracleEstimatedRowCount(catalog, schema, table);
                break;
            default: // default native query mode (will use the default ANSI queries)
                cardinality = getDefaultEstimatedRowCount(catalog, schema, table);
        }
        
        return cardinality;
    }
    
    private long getEstimatedDistinctValues(final String catalog, 
                                            final String schema, 
                                            final String table, 
                                            final String columnName
                                           ) throws WrapperException {
        long cardinality = 0;
        switch(productType) {
            case ORACLE_PRODUCT :
                cardinality = getOracleEstimatedDistinctValues(catalog, schema, table, columnName);
                break;
            default: // default native query mode (will use the default ANSI queries)
                cardinality = getDefaultEstimatedDistinctValues(catalog, schema, table, columnName);
        }

        return cardinality;
    }

    private long getDefaultEstimatedRowCount(final String catalog, 
                                             final String schema,
                                             final String table
                                             
                                            ) throws WrapperException {
        // The table name is qualified by the metadata helper before it goes into the template.
        String qualifiedTableName = wrapperMetaData.getQualifiedTableName(catalog, schema, table);
        String query = StatisticQuery.format(StatisticQuery.DEFAULT_TABLE_CARDINALITY_QUERY, new String[]{qualifiedTableName});
        Long erc = executeStatisticQuery(query);
        // Returning -1 when the query gives no row or a SQL NULL keeps "not available" apart from
        // a real count of 0.
        if(erc == null) return -1; // the statistic is not available
        else  
            return erc;               
    }
    
    private long getDefaultEstimatedDistinctValues(final String catalog, 
                                                   final String schema,
                                                   final String table, 
                                                   final String columnName
                                                  ) throws WrapperException {
        String qualifiedTableName = wrapperMetaData.getQualifiedTableName(catalog, schema, table);
        String qualifiedColumnName = wrapperMetaData.getQualifiedColumnName(columnName);
        
        String query;
        // database code 50 (MS Access) needs its own column cardinality query
        if(parameters.getDatabaseCode() == DatabaseHelper.DATABASE_MSACCESS) {
            query = StatisticQuery.format(StatisticQuery.COLUMN_CARDINALITY_QUERY_FOR_MS_ACCESS, new String[]{qualifiedTableName, qualifiedColumnName});
        } else {
            query = StatisticQuery.format(StatisticQuery.DEFAULT_COLUMN_CARDINALITY_QUERY, new String[]{qualifiedTableName, qualifiedColumnName});
        }
        Long edv = executeStatisticQuery(query);
        // A missing distinct-value figure becomes 0 here, whereas a missing row count becomes -1
        // in the default row-count method above.
        if(edv == null) return 0;
        else            
            return edv;
    }

    private long getOracleEstimatedRowCount(final String catalog, 
                                            final String schema,
                                            final String table
                                           ) throws WrapperException {
        // Arguments go in the order table, then schema, each through protectString. The Oracle
        // query does not use catalog, which is kept only for the fallback.
        String query = StatisticQuery.format(StatisticQuery.ORACLE_TABLE_CARDINALITY_QUERY, new String[]{StatisticQuery.protectString(table), StatisticQuery.protectString(schema)});
        Long erc = executeStatisticQuery(query);
        if(erc == null) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("NUM_ROWS statistic not found in Oracle system table ALL_TABLES for table '" + schema + "." + table + "'. Running default query");
            }
            // The fallback can still return -1 if the default query also yields nothing.
            return getDefaultEstimatedRowCount(catalog, schema, table);
        }
        else {          
            return erc;
        }
    }
    
    private long getOracleEstimatedDistinctValues(final String catalog, 
                                                  final String schema,
                                                  final String table, 
                                                  final String columnName
                                                 ) throws WrapperException {

        // Template arguments go in the order table, column, schema, each through protectString.
        String query = StatisticQuery.format(StatisticQuery.ORACLE_COLUMN_CARDINALITY_QUERY, 
            new String[]{
                StatisticQuery.protectString(table), 
                StatisticQuery.protectString(columnName), 
                StatisticQuery.protectString(schema)
            });
        Long erc = executeStatisticQuery(query);
        if(erc == null) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("NUM_DISTINCT statistic not found in Oracle system table ALL_TAB_COL_STATISTICS for column '" + columnName + "'" + 
                           ", table '" + schema + "." + table + "'. Running default query");
            }
            // Because of this fallback, a missing Oracle figure can still end as 0 from the
            // default query.
            return getDefaultEstimatedDistinctValues(catalog, schema, table, columnName);
        }
        else {           
            return erc;
        }
            
   }
    
    /**
     * Uppercasing with Locale.ENGLISH keeps the match independent of the default locale's casing
     * rules. For example, "Oracle" becomes "ORACLE" and maps to ORACLE_PRODUCT (1), while "MySQL"
     * or a null name gives -1.
     */
    static int getProductType(final String productName) {
    	if (productName == null) {  
    	    return -1;
    	}
    	
    	int productType = -1;
        if (productName.toUpperCase(Locale.ENGLISH).startsWith("ORACLE")) {
            productType = ORACLE_PRODUCT;
        }        
        else {
            productType = -1;
        }
        
        return productType;
    }

    /**
     * Runs one query on its own pooled connection and reads only the first column of the first row
     * as a long. No row, or a SQL NULL detected through wasNull, gives null, so getLong's 0 for
     * NULL is not taken as a real count.
     */
    private Long executeStatisticQuery(final String query) throws JdbcWrapperException {
        Statement statement = null;
        ResultSet rs = null;
        Long result = null;
        long startTime = 0;
        long stopTime = 0;
        
        //Acquire a physical jdbc connection from the pool 
        Connection connection = jdbcConnectionPool.acquire();
        try {
            // Start and stop times are taken only when level M tracing is on, so the elapsed time
            // is computed and logged only in that case.
            if (TraceLog.M.wouldTrace()) {
                TraceLog.M("Executing statistics query: " + query);
                startTime = System.currentTimeMillis();
            }
            statement = connection.createStatement();
            rs = statement.executeQuery(query);
            if (TraceLog.M.wouldTrace()) {
                stopTime = System.currentTimeMillis();
                TraceLog.M("Submit time is " + ((double) (stopTime - startTime))/1000 
                            + " seconds for: " + query);
            }
            
            if (rs.next()) {
                long value = rs.getLong(1);
                if (!rs.wasNull())
                    result = new Long(value);
            }
            rs.close();
            statement.close();
                
        } catch (SQLException e) {
            jdbcConnectionPool.reportError(connection, e);
            throw JdbcWrapperExceptionHelper.reportedSQLException(e);
        } finally {
            // The connection goes back to the pool whether the query succeeded or failed; on
            // failure reportError runs first.
            jdbcConnectionPool.release(connection);
        }
        return result;
    }
    
    private JdbcConnectionPool jdbcConnectionPool;
    private JdbcWrapperMetaData wrapperMetaData;
    private JdbcWrapperParameters parameters;
    /**
     * Holds either ORACLE_PRODUCT or -1, set once in the constructor.
     */
    private int productType;
    private static final int ORACLE_PRODUCT = 1;
}
