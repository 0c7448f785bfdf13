/*
 * Scheduled job that closes one CascadeCloseCapable entity when run; the time value is only passed
 * on to the Worker superclass.
 */
package com.torvevia.datafederator.server.util.cascade;

import com.torvevia.datafederator.server.managers.schedulemanager.Worker;
import com.sap.tracelog.TraceLog;

/**
 * Worker that closes instances close capable.
 */
public class CloseOnFaultWorker extends Worker
{
    private CascadeCloseCapable closable;

    public CloseOnFaultWorker(CascadeCloseCapable closable, int time)
    {
        super(time);
        this.closable = closable;
    }

    public void doJob()
    {
        try
        {
            closable.close();
        }
        catch (Exception e)
        {
            // A failed close is logged as a warning and swallowed, so doJob never throws.
            TraceLog.Warning(e, "Errors found on faulty connection cascade close:");
        }
    }
}
