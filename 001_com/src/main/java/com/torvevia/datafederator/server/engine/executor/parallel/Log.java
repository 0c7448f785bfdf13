/*
 * Static helpers that send debug messages through TraceLog's XS event channel, crediting each
 * entry to its caller.
 */
package com.torvevia.datafederator.server.engine.executor.parallel;

import com.sap.tracelog.EventInfo;
import com.sap.tracelog.TraceLog;
import com.sap.tracelog.util.CallPoint;

/**
 * Log debug information through TraceLog.<br>
 * 
 */
public class Log
{

    static private EventInfo eventInfo = TraceLog.XS;

    static public void log(Exception e, String message, Object... args)
    {
        // A null exception selects the plain printf; otherwise the exception is logged along with
        // the formatted message.
        if (e == null)
        {
            eventInfo.fromCaller().printf(message, args);
        }
        else
        {
            eventInfo.fromCaller().printf(e, message, args);
        }
    }

    static public void log(String message)
    {
        // The text is passed as the argument of a %s format, so any percent signs in it are
        // printed literally instead of being read as format codes.
        eventInfo.fromCaller().printf("%s", new Object[] { message });
    }

    static public void log(final String message, final Object... args)
    {
        eventInfo.fromCaller().printf(CallPoint.CALLER, message, args);
    }

}
