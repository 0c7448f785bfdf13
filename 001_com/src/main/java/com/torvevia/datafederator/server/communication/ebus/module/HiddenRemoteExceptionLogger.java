package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.server.util.cascade.HiddenExceptionLogger;
import com.sap.tracelog.TraceLog;

/**
 * The logger to be used to log throwables hidden during a cascade close.
 */
class HiddenRemoteExceptionLogger implements HiddenExceptionLogger
{
    /** Who calls the logger */
    private Class who;

    /**
     * Constructor.
     * 
     * @param who
     *            a class for diagnostic purpose.
     */
    HiddenRemoteExceptionLogger (Class who)
    {
        this.who = who;
    }

    /**
     * Enables to intercept exceptions which are catched in case of a cascade
     * close.
     * 
     * @param e
     *            the exception which was previously hidden.
     * @see HiddenExceptionLogger#log(Throwable)
     */
    @Override
    public void log (Throwable e)
    {
        try {
            // Rethrowing lets the catch clauses choose by the runtime type: remote exceptions log
            // their support messages, while anything else gets a plain warning.
            throw e;
        }
        catch (LeSelectRemoteException t) {
            StringBuffer sb = new StringBuffer("<SupportMessage>\n");
            // All support messages are joined with no separator between them.
            for (int i = 0; i < t.supportMessages.length; i++) {
                sb.append(t.supportMessages[i]);
            }
            sb.append("</SupportMessage>\n");
            TraceLog.Warning(t, who.getName() +

            "," +

            "Exception in a hidden auto cascade close with "

            + "support message:\n" + sb.toString());
        }
        catch (Throwable t) {
            TraceLog.Warning(
                t,
                who.getName()
                    + ","
                    + "Exception in a hidden auto cascade close.");
        }
    }
}
