/*
 * Worker thread for source-query tasks, with the fixed name SOURCE-QUERY and lowest priority,
 * logging its id and task when built.
 */
package com.torvevia.datafederator.server.engine.executor.parallel;

public class ExecutionThread extends Thread
{

    public ExecutionThread(Runnable r)
    {
        super(r, "SOURCE-QUERY");
        setPriority(MIN_PRIORITY);
        Log.log("THREAD[%d].TASK[%s]", getId(), r.toString());
    }

};
