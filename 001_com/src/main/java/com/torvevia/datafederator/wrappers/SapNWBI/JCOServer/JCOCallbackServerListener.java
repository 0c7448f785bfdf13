/*
 * Turns JCo server state changes into flags that the callback server's start and stop wait on.
 * Each state callback sets its flag under the sync lock and notifies. waitIsAlive and
 * waitIsStopped test the flags under the same lock before they wait, so a change that comes before
 * the wait is not lost. The flags are never reset, so a listener serves one start and stop; the
 * callback server makes a new one with each server. Server exceptions and errors are only logged.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperRuntimeExceptionHelper;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.tracelog.TraceLog;

public class JCOCallbackServerListener implements JCoServerErrorListener, JCoServerExceptionListener, JCoServerStateChangedListener
{
    /**
     * Monitor that guards the three flags and carries wait and notify.
     */
    private Object sync = new Object();
    
    private boolean isAlive = false;
    private boolean isDead = false;
    private boolean isStopped = false;
    
    public void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState)
    {
        TraceLog.S("Server state change: " + oldState + " > " + newState);
        synchronized (sync)
        {
            switch (newState)
            {
            case ALIVE:
                isAlive = true;
                // Each relevant state wakes a waiter, which then rechecks every flag.
                sync.notify();
                break;
            case STOPPED:
                isStopped = true;
                sync.notify();
                break;
            case DEAD:
                isDead = true;
                sync.notify();
                break;
            default:
                break;
            }
        }
    }
    
    void waitIsAlive() throws SapNWBIWrapperException
    {
        try
        {
            synchronized (sync)
            {
                // ALIVE is tested first, so a server that went ALIVE and then STOPPED before this
                // call returns without error. The loop also rechecks after spurious wake-ups.
                while (!isAlive)
                {
                    // STOPPED or DEAD before ALIVE means the start failed; the caller then stops
                    // and releases the server.
                    if (isDead || isStopped)
                    {
                        throw SapNWBIWrapperExceptionHelper.couldNotStartJCoServer();
                    }
                    sync.wait();
                }
            }
        }
        catch (InterruptedException e)
        {
            throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Could not start JCo Server", e);
        }
    }
    
    /**
     * Only STOPPED ends this wait; DEAD alone does not.
     */
    void waitIsStopped()
    {
        try
        {
            synchronized (sync)
            {
                while (!isStopped)
                {
                    sync.wait();
                }
            }
        }
        catch (InterruptedException e)
        {
            throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Could not stop JCo Server", e);
        }
    }

    /**
     * Only logs; no flag changes, so a thread that waits keeps waiting.
     */
    public void serverExceptionOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Exception exception)
    {
        TraceLog.Error(exception, "Exception in JCo Server:");
    }
    
    public void serverErrorOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Error error)
    {
        TraceLog.Error(error, "Error in JCo Server:");
    }
}
