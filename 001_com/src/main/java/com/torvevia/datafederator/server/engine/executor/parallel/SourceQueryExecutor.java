/*
 * Thread pool for one data source; the source name is kept only so the shutdown message can say
 * which pool is stopping.
 */
package com.torvevia.datafederator.server.engine.executor.parallel;

import com.sap.tracelog.TraceLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Define the source query executor queue and the available threads.
 * 
 */
public class SourceQueryExecutor extends ThreadPoolExecutor
{

    private final String dataSourceName;

    public SourceQueryExecutor(final String dataSourceName, int corePoolSize, int maximumPoolSize,
            long keepAliveTime, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory)
    {
        // The keep-alive value is always read as seconds, so a value of 600 lets an idle thread
        // above the core size live ten minutes.
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue, threadFactory);
        this.dataSourceName = dataSourceName;
    }

    /**
     * Log the shutdown, then shut the executor down.
     */
    @Override
    public void shutdown()
    {
        // The stop is reported to both the debug log and TraceLog before the pool is told to shut
        // down.
        Log.log("Shutdown source query executor [%s]", dataSourceName);
        TraceLog.M("Shutdown source query executor [%s]", new Object[] { dataSourceName });

        super.shutdown();
    }

}
