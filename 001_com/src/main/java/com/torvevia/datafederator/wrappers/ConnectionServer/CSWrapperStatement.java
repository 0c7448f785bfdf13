/*
 * Runs queries, updates and describes against the connection server, each through a fresh Job
 * built from the stored environment, connect string and property set. createJob closes any
 * previous job before replacing it, so the statement holds at most one job. The job made by
 * executeQuery is handed to the result set for warnings, so a later call on this statement closes
 * the job an earlier result set still refers to. Before execution, executeQuery rewrites the
 * described columns' Java types to the expected types and caps varchar sizes, and updates run only
 * when the configuration enables them.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.ColumnDescription;
import com.torvevia.connectionserver.DescriptionSet;
import com.torvevia.connectionserver.Environment;
import com.torvevia.connectionserver.JAVAType;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.JobFactory;
import com.torvevia.connectionserver.JobPropertySet;
import com.torvevia.connectionserver.LocaleDescriptor;
import com.torvevia.connectionserver.SQLType;
import com.torvevia.datafederator.spi.wrapper.IntroscopeMetrics;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.Locale;

/**
 * Implementation of a wrapper statement, built from a ConnectionServer Job instance
 */
class CSWrapperStatement implements WrapperStatement {
  // CS's Job
  private com.torvevia.connectionserver.Job job = null;
  private CSWrapperParameters         configuration;

  private int                         maxLongVarCharMaxSize;
  /**
   * A null value means varchar sizes are not capped; the long varchar cap is always applied.
   */
  private Integer varCharMaxSize;

  Environment environment;
  String connectString;
  JobPropertySet properties;
  /**
   * Read again from each new job's ARRAY_FETCH_SIZE property and used as the base for fetch-size
   * tuning.
   */
  private int arrayFetchSize;
  int arrayFetchBufferSize;

  private CSWrapperConnection wrapperConnection; // the parent connection


  CSWrapperStatement(CSWrapperParameters configuration, Environment environment,
      String connectString, JobPropertySet properties,
      CSWrapperConnection wrapperConnection)  throws WrapperException {
    this.configuration = configuration;
    this.wrapperConnection = wrapperConnection;
    this.environment = environment;
    this.connectString = connectString;
    this.properties = properties;
    this.maxLongVarCharMaxSize = configuration.getLongVarCharMaxSize();
    this.varCharMaxSize = configuration.getVarCharMaxSize();
    this.arrayFetchBufferSize = configuration.getArrayFetchBufferSize();
    // Counts open statements for metrics; close decrements it when it closes a job.
    IntroscopeMetrics.statementIncrement();
  }

  public WrapperResultSet executeQuery(WrapperQuery pQuery, WrapperQueryContext pContext)
      throws WrapperException {
    WrapperResultSet resultSet = null;

    String sql = pQuery.getSQLString();
    TraceLog.S("CSWrapper-->Query: " + sql);
    try {
      // Must come first: optimizeFetchSize and Describe use the job and the arrayFetchSize it
      // sets.
      createJob(pContext.getDataLocale());
      // Optionally adjust the fetch size to the expected result sizes
      if (configuration.getEnableArrayFetchSizeOptimization()){
        int[] sizes = pQuery.getExpectedResultSizes();
        CSHelper.optimizeFetchSize(job, arrayFetchSize, arrayFetchBufferSize, sizes);
      }
      DescriptionSet descriptions = job.Describe(sql);
      // Read casting types
      int[] expectedTypes = pQuery.getExpectedResultTypes();
      int index = 0;
      for (Iterator i = descriptions.iterator(); i.hasNext(); ++index) {
        ColumnDescription description = (ColumnDescription) i.next();
        JAVAType type = CSHelper.convertDFTypeToCS(expectedTypes[index],
            configuration.getDbms());
        // A null conversion leaves the column's described Java type unchanged.
        if (type != null) {
          description.JAVADataType(type);
        }

        // Bound Varchar sizes
        if (description.DataType() == SQLType.SQL_LongVarChar) {
          // Example: with a cap of 4000, a described size of 10000 becomes 4000, and sizes at or
          // below 4000 are kept.
          if (description.Size() > maxLongVarCharMaxSize) {
            description.Size(maxLongVarCharMaxSize);
          }
        }
        if (description.DataType() == SQLType.SQL_VarChar) {
          if (varCharMaxSize != null
            && description.Size() > varCharMaxSize.intValue()){
              description.Size(varCharMaxSize.intValue());
            }
        }
      }

      long timeStart = System.currentTimeMillis();
      // Executes with the modified descriptions so that the chosen types and capped sizes apply to
      // the fetch.
      com.torvevia.connectionserver.ResultSet results = job.Execute(descriptions);
      long timeEnd = System.currentTimeMillis();
      // The elapsed milliseconds are shown as seconds, for example 1500 ms as 1.5.
      TraceLog.M("Submit time is " + ((timeEnd - timeStart)/1000.0) + " seconds for: " + sql);
      // The job is not closed here, because the result set reads its errors when asked for
      // warnings.
      resultSet = new CSWrapperResultSet(results, job, configuration);
      return resultSet;
    } catch (CSException e) {
      TraceLog.S("CSWrapperStatement-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
    
  }

  /**
   * Refused unless update queries are enabled. The affected-row count is cast from long to int,
   * and the result set is closed in finally; a failure while closing is only traced, so the
   * returned count or the original exception still stands.
   */
  public int executeUpdate(WrapperQuery pQuery, WrapperQueryContext pContext) throws WrapperException {
    if (!configuration.getEnableUpdateQueries()) {
      throw CSWrapperException.updateQueriesNotEnabled();
    }
    
    String sqlQuery = pQuery.getSQLString();
    // The guard skips building the trace strings when that level is off.
    if( TraceLog.S.wouldTrace() ){
      TraceLog.S("Executing cs wrapper update query:" + sqlQuery);
      TraceLog.S("Real user is:" + wrapperConnection.getUserName());
      TraceLog.S("Comp collation: " + pContext.getCompCollation());
      TraceLog.S("Sort collation: " + pContext.getSortCollation());
    }
    
    long timeStart = System.currentTimeMillis();
    com.torvevia.connectionserver.ResultSet results = null;
    try {
      createJob(pContext.getDataLocale());
      results = job.Execute(sqlQuery);
      int updateCount = (int) results.RowsAffected();
      long timeEnd = System.currentTimeMillis();
      TraceLog.M("Submit time is " + ((timeEnd - timeStart)/1000.0) + " seconds for: " + sqlQuery);
      return updateCount;
    } catch (CSException e) {
      TraceLog.S("CSWrapperStatement-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    } finally {
      try {
        if (results != null) {
          results.close();
        }
      } catch (CSException e) {
        TraceLog.S("CSWrapperStatement-->CSException " + e.getMessage());
      }
    }
    
  }
  
  /**
   * Aborts the current job if there is one; with no job it does nothing.
   */
  public void cancel() throws WrapperException {
    try {
      if (job != null) {
        job.Abort();
      }
    } catch (CSException e) {
      throw CSWrapperException.reportedCSException(e);
    }
  }

  /**
   * Only a statement that holds a job closes it and decrements the metric, so a second close is a
   * no-op.
   */
  public void close() {
    if (job != null) {
      job.close();
      job = null;
      IntroscopeMetrics.statementDecrement();
    }
  }

  public WrapperResultSetMetaData describe(String sql) throws WrapperException {
    TraceLog.S("CSWrapper-->Describe Query: " + sql);
    try {
      // A null locale leaves the locale that the property set already holds.
      createJob(null);
      DescriptionSet descriptions = job.Describe(sql);
      return new CSWrapperResultSetMetaData(descriptions, true);
    } catch (CSException e) {
      TraceLog.S("CSWrapperStatement-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  // create new Job (used in executeQuery, executeUpdate and describe)
  private void createJob(Locale locale) throws WrapperException {
    try {
      if (job != null) {
        job.close();
      }
      // If the data locale is not null, propagate it to the JobPropertySet
      if (locale != null) {
        // The locale is written into the shared property set, so it carries over to later jobs
        // made by this statement, even those created with a null locale.
        properties.Locale(new LocaleDescriptor(locale));
      }
      job = (Job) ((JobFactory) (environment)).CreateJob(connectString,
          configuration.getNetworkLayer(), configuration.getDbms(), properties);
      // Refreshed for every new job, because the fetch size is a property of the job.
      this.arrayFetchSize = job.Properties().getIntProperty("ARRAY_FETCH_SIZE");
    }  catch (CSException e) {
      throw CSWrapperException.reportedCSException(e);
    }
  }
}
