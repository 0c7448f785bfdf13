package com.torvevia.datafederator.server.engine.executor.parallel;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.executor.ExecutableNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.wrappermanager.WrapperInfo;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.server.wrappermanager.WrapperObserver;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The scheduler used for running source queries.<br>
 * 
 * There's one executor per data source. This is implemented as a singleton.<br>
 * 
 * It can be enabled or disabled through configuration parameter.
 * 
 */
public class SourceQueryScheduler implements WrapperObserver
{

    private final ConcurrentHashMap<String, SourceQueryExecutor> executorPool;

    private static SourceQueryScheduler instance;

    /**
     * The handler monitoring the registered source query tasks for timeouts.
     */
    private final TimeoutHandler timeoutHandler;

    /**
     * Create the scheduler instance if needed and start it.<br>
     * 
     * @throws LeSelectException when something goes wrong.
     */
    public static synchronized SourceQueryScheduler createInstance() throws LeSelectException
    {
        if (instance == null)
        {
            instance = new SourceQueryScheduler();
        }
        return instance;
    }

    /**
     * Precondition: createInstance must have been called, otherwise instance is null and this
     * throws a NullPointerException. On each call the timeout interval is compared with the
     * configuration and updated if it has changed.
     */
    public static SourceQueryScheduler getInstance()
    {
        int originalInterval = instance.timeoutHandler.getActivateInterval();
        int current = ParallelExecutionParameters.getTimeoutHandlerActivationInterval();

        if (originalInterval != current)
        {
            // Activation interval has been updated to a different value; we must change that value.
            instance.timeoutHandler.setActivateInterval(current);
        }
        return instance;
    }

    /**
     * 600 seconds, that is 10 minutes, before idle threads are released.
     */
    private static long idleThreadKeepAliveTime = 600L;

    private SourceQueryScheduler() throws LeSelectException
    {
        this.executorPool = new ConcurrentHashMap<String, SourceQueryExecutor>();
        this.timeoutHandler = new TimeoutHandler(ParallelExecutionParameters.getTimeoutHandlerActivationInterval());

        // Start the connection timeout handler
        Thread daemon = new Thread(timeoutHandler);
        // As a daemon thread, the timeout handler does not keep the JVM alive.
        daemon.setDaemon(true);
        daemon.setPriority(Thread.MAX_PRIORITY);

        // install wrapper observer
        WrapperManager.getInstance().addObserver(this);

        // Launch the timeout handler after everything has been configured
        daemon.start();
    }

    /**
     * Remove the task indicated from the scheduler queue.
     * 
     * @param task The task to remove.
     */
    public void dequeue(final SourceQueryTask task)
    {
        // Creates an executor for the data source if none exists. The task is also unregistered
        // from the timer even if it was no longer in the queue.
        getExecutor(task.getDataSourceName()).remove(task);
        unRegisterFromTimer(task);
    }

    private SourceQueryExecutor getExecutor(final String dataSourceName)
    {
        SourceQueryExecutor executor = executorPool.get(dataSourceName);
        // The get, then put sequence is not atomic, so two concurrent callers can each build an
        // executor for the same source.
        if (executor == null)
        {
            // no executor associated with a data source - build a new one
            executor = new SourceQueryExecutor(dataSourceName, ParallelExecutionParameters
                    .getConcurrentQueryPerDataSource(), ParallelExecutionParameters.getConcurrentQueryPerDataSource(),
                    idleThreadKeepAliveTime, new LinkedBlockingQueue<Runnable>(), new ExecutionThreadFactory(
                            dataSourceName));
            executorPool.put(dataSourceName, executor);
        }
        else
        {
            // update executor size in case configuration parameter have changed
            int initialSize = executor.getCorePoolSize();
            int currentSize = ParallelExecutionParameters.getConcurrentQueryPerDataSource();
            // The pool is resized only when a caller next uses this source's executor.
            if (initialSize != currentSize)
            {
                executor.setCorePoolSize(currentSize);
                executor.setMaximumPoolSize(currentSize);
            }
        }
        return executor;
    }

    public boolean isEnabled()
    {
        return ParallelExecutionParameters.isParallelExecutionEnabled();
    }

    /**
     * Queue the indicated query to be executed when a thread of the executor is available and return the associated
     * source query task.
     * 
     * @param node Node containing the query to be executed by the connection service.
     * @param source Associated source.
     * 
     * @return The created task.
     */
    public SourceQueryTask queue(final ExecutableNode node, final Source source)
    {
        SourceQueryTask task = new SourceQueryTask(node, source);
        Log.log("++ SUBMIT [%s]", task);
        // Calling execute on an executor that has already been shut down raises a
        // RejectedExecutionException.
        getExecutor(source.getName()).execute(task);
        return task;
    }

    /**
     * Register task to timer for monitoring purposes.
     * 
     * @param task the task to be monitored.
     */
    public void registerToTimer(SourceQueryTask task)
    {
        this.timeoutHandler.register(task);
    }

    /**
     * Shut down all executors and clear the pool.<br>
     * 
     */
    public synchronized void shutdown()
    {
        for (SourceQueryExecutor executor : executorPool.values())
        {
            executor.shutdown();
        }
        // Later calls to getExecutor build fresh executors.
        executorPool.clear();
    }

    public synchronized void shutdown(final String dataSourceName)
    {
        SourceQueryExecutor executor = executorPool.get(dataSourceName);
        if (executor != null)
        {
            executor.shutdown();
            executorPool.remove(dataSourceName);
        }
    }

    /**
     * Unregister the task from the timer.
     * 
     * @param task The task to be removed.
     */
    public void unRegisterFromTimer(SourceQueryTask task)
    {
        this.timeoutHandler.unregister(task);
    }

    /**
     * Shutdown a SourceQueryExecutor when source is dropped or renamed.<br>
     * 
     * {@inheritDoc}
     */
    public void update(final WrapperReference wrapperReference, WrapperEventType event,
            ConnectionContext connectionContext, WrapperInfo wrapperInfo)
    {
        switch (event)
        {
        case RENAMED:
        case DROPPED:
            // Removing the executor means a source recreated under the same name gets a new
            // executor. Tasks that were already queued still run.
            shutdown(wrapperInfo.getName());
            break;
        default:
            // do nothing
        }
    }

}
