/*
 * Runs one SQL statement with parameters through a single connection server job that is created
 * once and reused across executions. The constructor opens the job and may tune its array fetch
 * size. The first execute builds a parameter set from the wrapper values, describes the statement,
 * maps each result column to the expected type and executes. Later calls only overwrite the
 * existing parameter values and re-execute with the earlier description. Each result set is
 * wrapped together with that same job, which cancel aborts and close releases.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.ColumnDescription;
import com.torvevia.connectionserver.DescriptionSet;
import com.torvevia.connectionserver.Environment;
import com.torvevia.connectionserver.JAVAType;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.JobFactory;
import com.torvevia.connectionserver.JobPropertySet;
import com.torvevia.connectionserver.Parameter;
import com.torvevia.connectionserver.ParameterSet;
import com.torvevia.connectionserver.ResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * This class wraps a CS Job instance that has parameters.
 */
class ParameterizedJob {	
	/**
	 * Created in the constructor, handed to every result set that execute returns, and released
	 * only by close or by a constructor failure.
	 */
	private Job job = null;
        /**
         * Stays null until the first successful describe; whether it is null is what switches
         * execute between the full describe path and the in-place update path.
         */
        private ParameterSet parameters = null;
        private String sql;
        /**
         * Indexed by result column position; execute reads it to pick each column's Java type.
         */
        private int[] expectedResultTypes;
        private CSWrapperParameters configuration;
        int arrayFetchBufferSize;

	ParameterizedJob(WrapperQuery query, CSWrapperParameters configuration,
                Environment connectionEnvironment, String dataSourceName, JobPropertySet properties)
		throws WrapperException {
	    this.configuration = configuration;
	    // The environment must also implement JobFactory, otherwise this cast throws a
	    // ClassCastException that the catch below does not handle.
	    JobFactory factory = (JobFactory)connectionEnvironment;
	    try {
		job = (Job)factory.CreateJob(dataSourceName, configuration.getNetworkLayer(), configuration.getDbms(), properties);
                // Fetch tuning combines the job's own ARRAY_FETCH_SIZE property with the sizes the
                // query expects for its results.
                if (configuration.getEnableArrayFetchSizeOptimization()) {
                    int arrayFetchSize = job.Properties().getIntProperty("ARRAY_FETCH_SIZE");
                    CSHelper.optimizeFetchSize(job, arrayFetchSize, arrayFetchBufferSize,
                        query.getExpectedResultSizes());
                }
		 
	    } catch (CSException e) {             
		// The job may already exist when the failure comes from reading its properties or tuning
		// the fetch size, so it is closed before the exception is converted.
		if (job != null)
		    job.close();
		throw CSWrapperException.reportedCSException(e);
	    }
            // Read only after the job was created; the SQL text and expected types stay fixed for
            // the lifetime of this object.
            sql = query.getSQLString();
            expectedResultTypes = query.getExpectedResultTypes();
	}

	/*
	 * Creates the parameters, describes the result set and executes the statement.
	 */
	WrapperResultSet execute(WrapperQueryParameterSet wqParameters)
		throws WrapperException {
	    try {
                ResultSet results;

                // The first call takes this branch; every later call takes the update branch
                // unless an earlier attempt failed before describing.
                if (parameters == null) {
                    DescriptionSet descriptions = null;
                    try {
                        setParameters(wqParameters);

                        /* Describe */
                        descriptions = job.Describe(sql, parameters);
                    } finally {
                        // If setParameters or Describe throws, descriptions stays null and the
                        // half-built set is discarded, so the next call retries the full path
                        // instead of updating parameters the job never saw.
                        if (descriptions == null)
                            parameters = null;
                    }
                    // index walks expectedResultTypes in step with the described columns, so the
                    // array needs one entry per column; a two-column result reads entries 0 and 1.
                    int index = 0;
                    Iterator i = descriptions.iterator();
                    while(i.hasNext()) {
                        ColumnDescription description = (ColumnDescription)i.next();
                        JAVAType type = CSHelper.convertDFTypeToCS(expectedResultTypes[index], configuration.getDbms());
                        // A null conversion leaves the type the job chose during Describe.
                        if(type != null) {
                            description.JAVADataType(type);
                        }
                        index++;
                    }
                    results = job.Execute(descriptions);

                } else {
                    // Values are written into the Parameter objects from the first call, so the
                    // same number and order of parameters are expected here.
                    updateParameters(wqParameters);

                    // parameters already set
                    results = job.Execute();
                }
		 
                // The result set keeps a reference to this same job, so the job is not closed
                // here.
                return new CSWrapperResultSet(results, job, configuration);
	    } catch (CSException ex) {
                TraceLog.S("ParameterizedJob.execute-->SQLException " + ex.getMessage());
		throw CSWrapperException.reportedCSException(ex);
	    }
	}

	/**
	 * Cancel the execution of the statement.
	 */
	void cancel() throws WrapperException {
	    try {
		// Stops the statement currently running on the shared job; a failure comes back as a
		// wrapper exception.
		job.Abort();
	    } catch (CSException ex) {  
                if(TraceLog.S.wouldTrace())
                    TraceLog.S("ParameterizedJob.cancel-->SQLException " + ex.getMessage());
		throw CSWrapperException.reportedCSException(ex);
	    }
	}

	/**
	 * Frees necessary resources.
	 */
	void close() {
	    // Any result set returned by execute shares this job.
	    job.close();
	}

        private void setParameters(WrapperQueryParameterSet wqParameters) throws WrapperException {
            try {
		   // Sized to the wrapper parameter count; wrapper positions are 1-based and ParameterSet
		   // slots 0-based, so paramIndex sends wrapper parameter 1 to slot 0, parameter 2 to slot
		   // 1, and so on.
		   parameters = ParameterSet.getInstance(wqParameters.size());
                   int paramIndex = 0;

                   for (int i = 1; i <= wqParameters.size(); i++) {
                        Parameter param;

                        // The wrapper type picks the typed getter and the Parameter factory; any
                        // type not listed here, strings included, falls to the default branch.
                        switch (wqParameters.getType(i)) {

                            case WrapperTypes.INTEGER: // int
                                   // Logged without a wouldTrace check, so each value is turned
                                   // into text on every call.
                                   TraceLog.S("ParameterizedJob-->AddParameter: "
                                                   + wqParameters.intValue(i));
                                   param = Parameter.getInstance(wqParameters
                                                   .intValue(i));
                                   break;

                            case WrapperTypes.DOUBLE: // double
                                  TraceLog.S("ParameterizedJob-->AddParameter: "
                                                   + wqParameters.doubleValue(i));
                                  param = Parameter.getInstance(wqParameters
                                                  .doubleValue(i));
                                  break;

                            case WrapperTypes.DATE: // date
                                  TraceLog.S("ParameterizedJob-->AddParameter: "
                                                   + wqParameters.dateValue(i));
                                  param = Parameter.getInstance(wqParameters
                                                  .dateValue(i));
                                  break;

                            case WrapperTypes.TIME: // time
                                  TraceLog.S("ParameterizedJob-->AddParameter: "
                                                  + wqParameters.timeValue(i));
                                  param = Parameter.getInstance(wqParameters
                                                  .timeValue(i));
                                  break;

                            case WrapperTypes.TIMESTAMP: // timestamp
                                  TraceLog.S("ParameterizedJob-->AddParameter: "
                                                  + wqParameters.timestampValue(i));
                                  param = Parameter.getInstance(wqParameters
                                                  .timestampValue(i));
                                  break;
                                case WrapperTypes.DECIMAL: // decimal
                                   TraceLog.S("ParameterizedJob-->AddParameter: "
                                                   + wqParameters.decimalValue(i));
                                   param = Parameter.getInstance(wqParameters
                                                   .decimalValue(i));
                                   break;
                            default:
                                 TraceLog.S("ParameterizedJob-->AddParameter: "
                                                   + wqParameters.stringValue(i));

                                 param = Parameter.getInstance(wqParameters.stringValue(i),
                                                   100);
                                  break;
                          }

                          parameters.add(paramIndex++, param);
                     }
                } catch (java.sql.SQLException e) {
                    TraceLog.S("ParameterizedJob.setParameters-->SQLException " + e.getMessage());
                    // SQLExceptions raised while reading wrapper values are turned into wrapper
                    // exceptions, which also leaves parameters to be reset by execute.
                    throw CSWrapperException.reportedSQLException(e);
		}
            }

        private void updateParameters(WrapperQueryParameterSet wqParameters) throws WrapperException {
            // parameters already defined
            try {

                int paramIndex = 0;
                for (int i = 1; i <= wqParameters.size(); i++) {
                   // Fetches the Parameter created in setParameters for the same position; a call
                   // with more parameters than the first asks for a slot that was never filled.
                   Parameter param = parameters.get(paramIndex++);

                   // Date, time and timestamp values go through setObject, while the other types
                   // use the setter matching their getter.
                   switch (wqParameters.getType(i)) {

                       case WrapperTypes.INTEGER: // int
                              TraceLog.S("ParameterizedJob-->SetParameter: "
                                              + wqParameters.intValue(i));
                              param.setInt(wqParameters.intValue(i));
                              break;

                       case WrapperTypes.DOUBLE: // double
                             TraceLog.S("ParameterizedJob-->SetParameter: "
                                              + wqParameters.doubleValue(i));
                             param.setDouble(wqParameters.doubleValue(i));
                              break;

                       case WrapperTypes.DATE: // date
                             TraceLog.S("ParameterizedJob-->SetParameter: "
                                              + wqParameters.dateValue(i));
                             param.setObject(wqParameters.dateValue(i));
                              break;

                       case WrapperTypes.TIME: // time
                             TraceLog.S("ParameterizedJob-->SetParameter: "
                                            + wqParameters.timeValue(i));
                              param.setObject(wqParameters.timeValue(i));
                              break;

                       case WrapperTypes.TIMESTAMP: // timestamp
                             TraceLog.S("ParameterizedJob-->SetParameter: "
                                             + wqParameters.timestampValue(i));
                             param.setObject(wqParameters.timestampValue(i));
                              break;
                       case WrapperTypes.DECIMAL: // decimal
                             TraceLog.S("ParameterizedJob-->SetParameter: "
                                             + wqParameters.decimalValue(i));
                             param.setBigDecimal(wqParameters.decimalValue(i));
                             
                            break;

                          default:
                            TraceLog.S("ParameterizedJob-->SetParameter: "
                                             + wqParameters.stringValue(i));
                            param.setString(wqParameters.stringValue(i));
                             break;
                      }
                }
            } catch (java.sql.SQLException e) {
                TraceLog.S("ParameterizedJob.updateParameters-->SQLException " + e.getMessage());
		// Same conversion as in setParameters; the earlier parameter set stays in place for the
		// next call.
		throw CSWrapperException.reportedSQLException(e);
            }
        }
}
