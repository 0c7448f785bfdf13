/*
 * Checked exception that writes its stack trace to the trace log as soon as it is built, with the
 * message in front when one is given.
 */
package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.sap.tracelog.TraceLog;

public class UnsupportedBufferOperationException extends Exception
{

    public UnsupportedBufferOperationException()
    {
        super();
        TraceLog.S(ExceptionHelper.stackTrace(this));
    }

    public UnsupportedBufferOperationException(String msg)
    {
        super(msg);
        TraceLog.S(msg+ExceptionHelper.stackTrace(this));
    }

}
