package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.server.monitoring.SubmitInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

/**
 * This part of the BindJoin processing is encapsulateds in this class to be able to handle it as an individual Thread for the Bind Join parallel processing
 * New instances of QueryExecution are created in this class for each bind access.
 * 
 */
class BindAccess implements Runnable
{

    private static final String BIND_ACCESS_THREAD_NAME = "DF-BindJoin-BindAccess";
    private static final String BIND_ACCESS_THREAD_DESC = "Executes the bind access in a separate thread";

    /** the input resultset (=BindTuples to be processed) */
    private BindingSet input;

    /** the output resultset (=BindTuples together with the resultsets from the bind query) */
    private BindingResultSet output;

    /** the wrapper query */
    private WrapperQuery wrapperQuery = null;

    /** An instance of QueryExecution for each bind access */
    private QueryExecution[] executionQueries;

    private Thread[] executionThreads;

    private boolean terminated = false;

    /** number of parallel bind queries to be used */
    private int maxConcurrent = 0;

    /** Array of BindTuples in which the tuples which are currently processed by QueryExecution are stored */
    BindingTuple[] available;

    /** Number of currently executed queries */
    int nbExecutingQueries = 0;

    SubmitInfo bindContext;
    
    /** The wrapper which is used for the bind-queries */
    WrapperReference wrapperReference;
    
    private Context.AsyncStepSpec tracelogAsyncStepSpec;


    BindAccess(SubmitInfo bindContext, WrapperQuery wQuery, BindingSet bs, BindingResultSet brs, int concurrent, WrapperReference wrapperReference) throws LeSelectException
    {
        wrapperQuery = wQuery;
        input = bs;
        output = brs;
        maxConcurrent = concurrent;
        this.bindContext = bindContext;
        this.wrapperReference = wrapperReference;
        tracelogAsyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
    }

    public String getName()
    {
        return BIND_ACCESS_THREAD_NAME + "["+ wrapperReference + "]";
    }

    public synchronized void signalTermination()
    {
        terminated = true;
    }

    /**
     * Stops all workers, wakes any that are waiting on this object, and joins them. It then closes
     * every result set still queued in output, and finally the prepared statement.
     */
    private void cleanUp()
    {
        for (int i = 0; executionQueries != null && i < executionQueries.length; i++)
        {
            executionQueries[i].signalTermination();
            // Slots are cleared only when termination was requested. Otherwise pending tuples stay
            // in place.
            if(terminated) available[i] = null;
        }//end for

        synchronized(this)
        {
            notifyAll();
        }//end sync block

        for (int i = 0; executionQueries != null && i < executionQueries.length; i++)
        {
            try
            {
                executionThreads[i].join();
            }//end try
            catch (InterruptedException e)
            {
            }//end catch
        }//end for

        while(!output.isEmpty())
        {
            ConnectorResultSet rs = output.getCurrentResultSet();
            if(rs != null) rs.close();

            SubmitExecutionInfo context = output.getCurrentExecutionContext();
            if (context != null)
            {
                context.setClosed();
            }
            
            output.removeCurrentBindTuple();
        }//end while
        output.getPreparedStatement().close();

    }//end cleanUp

    /**
     * Start one QueryExecution thread per concurrent bind access and hand
     * the tuples taken from input to the free QueryExecution slots until
     * the input is closed and empty or the access is terminated.
     */
    public void run()
    {
        Scope.Scoper scoper = null;
        try
        {
            scoper = TraceLog.S.asyncStep(tracelogAsyncStepSpec, ExecutorExceptionHelper.COMPONENT.toString(), getName()).scope(BIND_ACCESS_THREAD_DESC);
         
            TraceLog.S("[Passport] BindJoin.BindAccess.run - Action of SAP Passport is " + DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));
            
            // If the input is already closed before start, no threads are created. cleanUp then
            // runs with executionQueries still unset.
            if(input.isClosed())
            {
                cleanUp();
                return;
            }
            
            executionQueries = new QueryExecution[maxConcurrent];
            executionThreads = new Thread[maxConcurrent];
            available = new BindingTuple[maxConcurrent];
    
            synchronized(input)
            {
                // Every slot is started with one tuple, so nbExecutingQueries begins equal to
                // maxConcurrent.
                for (int i = 0; i < executionQueries.length; i++)
                {
                    executionQueries[i] = new QueryExecution(bindContext, this, wrapperQuery, wrapperReference, output, i);
                    available[i] = input.get();
                    nbExecutingQueries++;
                    executionThreads[i] = new Thread(executionQueries[i]);
                    executionThreads[i].setName(executionQueries[i].getName());
                    executionThreads[i].start();
                }//end for
            }//end sync
     
            while (!terminated)
            {
                synchronized(input)
                {
                    // The dangling else binds to the inner if. The thread therefore waits only
                    // when the input is empty but not closed, and stops when it is empty and
                    // closed.
                    if(input.isEmpty()) if(input.isClosed()) break;
                    else
                    {
                        try
                        {
                            //Wait that the input list is not empty
                            input.wait();
                        }//end try
                        catch (InterruptedException interruptedException)
                        {
                        }//end catch
                    }//end if/else
                }//end sync
    
                //Add next tuple to the List bs.available - if there is still space
                while (true)
                {
                    synchronized(this)
                    {
                        // Executing queries plus unconsumed result sets may not exceed
                        // maxConcurrent. This bounds how many result sets are open at once.
                        if((nbExecutingQueries + output.size()) >= maxConcurrent) break;
                        if(input.isEmpty()) break;
    
                        BindingTuple currentTuple = input.get();
                        for (int i = 0; i < executionQueries.length; i++)
                        {
                            if(available[i] == null)
                            {
                                available[i] = currentTuple;
                                nbExecutingQueries++;
    
                                // Wakes the workers waiting on this object so the one owning slot
                                // i picks up the tuple.
                                notifyAll();
                                break;
                            }//end if
                        }//end for
                    }//end sync bs
    
                }//end while
    
                // wait until more space for resultsets is available
                while(!input.isEmpty())
                {
                    synchronized(output)
                    {
                        // Blocks until output changes, that is, until a result set is added or
                        // removed, which frees capacity.
                        if((nbExecutingQueries + output.size()) == maxConcurrent)
                        {
                            try
                            {
                                // wait until one result set is added to the output
                                output.wait();
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }//end if
                        else break;
                    }//end sync
                }//end while
                
    
            }//end while
    
        } finally{
            if (scoper!=null) scoper.close();
        }//end finally
       
    }//end run

}//end class
