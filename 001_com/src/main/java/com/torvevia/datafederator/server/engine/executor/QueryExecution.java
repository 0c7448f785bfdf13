package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.server.monitoring.SubmitInfo;
import com.torvevia.datafederator.server.monitoring.TupleInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;

/**
 * The query execution thread is responsible for sending the parameter values
 * to the prepared statement and executing it.
 *
 * @see BindJoin
 */
class QueryExecution implements Runnable {
	protected static final String QUERY_EXECUTION_THREAD_NAME = "DF-BindJoin-QueryExecution";
	protected static final String QUERY_EXECUTION_THREAD_DESC = "Executes the source query in a separate thread";

    /**
     * Shared lock. It guards available[], nbExecutingQueries and the wait/notify handshake with
     * the bind join.
     */
    private BindAccess monitor; // for synchronizing with other threads

    private BindingResultSet brs; // for executing statement and reporting

    /**
     * Set by signalTermination and read in the run loop.
     */
    private boolean terminated = false;

    private int id = 0;

    SubmitInfo submitContext;
    SubmitExecutionInfo threadContext;
    WrapperReference wrapperReference ;
    
    /**
     * shared variable with tracelog:
     * allows to bind to the context of the currently running query.
     */
    private Context.AsyncStepSpec tracelogAsyncStepSpec;

    /**
     * Constructor
     */
    QueryExecution(SubmitInfo submitContext,
        BindAccess monitor, WrapperQuery query,
        WrapperReference wrapperReference,
        BindingResultSet brs, int id) {
    	super();

    	this.submitContext = submitContext;
        this.monitor = monitor;
        this.brs = brs;
        this.id = id;
        this.wrapperReference = wrapperReference;
        // Captured on the creating thread so that run(), on another thread, joins the same trace
        // context.
        this.tracelogAsyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
    }

    /**
     * Gets the unique name of this execution thread
     */
    public String getName() {
        // Example: id 3 gives "DF-BindJoin-QueryExecution[id3]".
        return QUERY_EXECUTION_THREAD_NAME + "[id" + id + "]";
    }
    /**
     * Asks this execution thread to stop
     */
    public synchronized void signalTermination() {
        terminated = true;
    }

    /**
     * Sends the execution parameters to the previously prepared statement,
     * executes the statement and signals the result to the BJ
     *
     * @see Runnable#run()
     */
    public void run() {

    	Scope.Scoper scoper= null;
        try {
            scoper = TraceLog.S.asyncStep(this.tracelogAsyncStepSpec, ExecutorExceptionHelper.COMPONENT.toString(), this.getName()).
                scope(QUERY_EXECUTION_THREAD_DESC);

            TraceLog.S("[Passport] BindJoin.QueryExecution.run - Action of SAP Passport is "
                    + DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));

	        // while not terminated
	        // If any of the parameter is null, then the Where clause will be false.
	        // Execution can be avoided and no action is performed.
	        // If not null, then parameters are added to a TupleInfo instance
	        // and execute() returns a ConnectorResultSet
	        ConnectorResultSet rs = null;
	        BindingTuple tuple = null;
	        // Slot id must already hold a tuple when run() starts; otherwise getParameters below
	        // throws NullPointerException.
	        tuple = monitor.available[id];
	        while (!terminated) {
	            boolean isNull = false;
	            WrapperQueryParameterSet parameters = tuple.getParameters();
	            //execute the statement
	            for (int i = 0; i < parameters.size(); i++) {
	                // Parameter indexes start at 1, as with JDBC, so position i is read as i + 1.
	                if (parameters.isNull(i + 1)) {
	                    isNull = true;
	                    break;
	                }
	            }
	
	            try {
	
	                if (!isNull) {
	
	                    threadContext = submitContext.createExecutionInfo();
	                    threadContext.startSubmitting();
	                    // Only the first parameter schema is used for the monitoring record.
	                    TupleInfo tupleInfo = new TupleInfo(submitContext.getParameterSchemas().get(0));
	                    for (int i = 0; i < parameters.size(); i++) {
	                        try {
	                        	tupleInfo.setValue(i, parameters.stringValue(i + 1));
	                        }
	                        catch (SQLException e){
	                            // A value that fails to convert is only logged; the query still
	                            // runs.
	                            TraceLog.S(e);
	                        }
	                    }

	                    threadContext.addBindingParameters(tupleInfo);
	                    threadContext.startResponseTimer();

	                    // log trace of the query details
	                    SubmitUtil.logQuery(threadContext.getSubmitContext(), threadContext, NodeType.BIND_JOIN);

	                    //execute the query
	                    rs = brs.getPreparedStatement().execute(parameters,threadContext);
	                    threadContext.stopResponseTimer();
	                    threadContext.startFetching();
	                }
	                else
	                {
	                    threadContext = null;
	                    // A null result stands for an empty answer when any parameter is null.
	                    rs = null;
	            	}

	                tuple.setResult(rs);

	            } catch (LeSelectException e) {
	                tuple.setException(e);
	            }

	            // Set whether execution succeeded, failed or was skipped, and null when skipped.
	            tuple.setExecutionContext(threadContext);

	            // wait for something to
	            // do, synchronize on other threads
	            synchronized (monitor) {
	                try {
	                    // Count and slot are updated under the monitor, so the waiting side always
	                    // sees a consistent state.
	                    monitor.nbExecutingQueries--;
	                    monitor.available[id] = null;
	                    brs.addResultSet(tuple);

	                    // The result is handed over before checking for termination
	                    // and before calling wait().
	                    if (terminated) {
	                        return;
	                    }

	                    do {
	                        // The loop guards against spurious wakeups and against notifies meant
	                        // for other slots.
	                        monitor.wait();
	                    } while (monitor.available[id] == null && !terminated);

	                    // Reached only on termination with no new tuple, so the thread exits.
	                    if (monitor.available[id] == null) {
	                        return;
	                    }
	                    tuple = monitor.available[id];

	                } catch (InterruptedException e) {
	                    // Give up on termination
	                    Thread.currentThread().interrupt();
	                    return;
	                }
	            }
	        }
        } finally {
            if (scoper != null) {
                // Closing the trace scope in finally covers every way out of run.
                scoper.close();
            }
        }
    }
}
