/*
 * Thread factory for one data source's pool: wraps each task in an ExecutionThread and appends the
 * source name to the thread name.
 */
package com.torvevia.datafederator.server.engine.executor.parallel;

import java.util.concurrent.ThreadFactory;

/**
 * Create ExecutionThread instances.<br>
 * 
 */
public class ExecutionThreadFactory implements ThreadFactory
{

    private final String dataSourceName;

    ExecutionThreadFactory(final String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    public Thread newThread(Runnable r)
    {
        ExecutionThread thread = new ExecutionThread(r);
        // Gives names such as SOURCE-QUERY:sales, so threads of different data sources can be told
        // apart.
        thread.setName(thread.getName() + ":" + dataSourceName);
        return thread;
    }

}
