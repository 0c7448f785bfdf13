/*
 * Receives each RSDRI_DF_RECEIVER call from the callback server and passes it, by the I_ID import
 * parameter, to the package handler registered for that query. Data fetchers register and
 * unregister handlers, and the map is a synchronized map, so these calls and incoming requests may
 * run on different threads. A package for a query with no handler is answered with E_STOP_FETCH
 * set to 'X' and then dropped.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIFieldInfo;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIQueryID;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperRuntimeExceptionHelper;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCOPackageDispatcherHandler implements JCoServerFunctionHandler
{
    private JCOCallbackServer callbackServer;
    /**
     * One handler per registered query; registering the same ID again replaces the earlier
     * handler.
     */
    private Map<SapNWBIQueryID, JCOPackageHandler> allPackageHandlers = Collections.synchronizedMap(new HashMap<SapNWBIQueryID, JCOPackageHandler>());

    public JCOPackageDispatcherHandler(JCOCallbackServer callbackServer)
    {
        this.callbackServer = callbackServer;
    }

    public void handleRequest(JCoServerContext context, JCoFunction function) throws AbapException
    {
        // Trace the action of the SAP passport
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("[Passport] JCOPackageDispatcherHandler.handleRequest - Action of SAP Passport is " + DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));
        }
        
        //if not a CallBackRequest reject request
        if (!function.getName().equals("RSDRI_DF_RECEIVER"))
        {
            TraceLog.Warning("Ignore call to unknown function: " + function.getName());
            return;
        }

        // The I_ID string is wrapped in a SapNWBIQueryID for the lookup.
        String queryIDS = function.getImportParameterList().getString("I_ID");
        SapNWBIQueryID queryID = new SapNWBIQueryID(queryIDS);
        JCOPackageHandler handler = allPackageHandlers.get(queryID);
        if (handler == null)
        {
            // Packages for a query that is not registered are ignored and the fetch is stopped
            TraceLog.Warning("Ignore package received for unregistred query " + queryID + " and set E_STOP_FETCH.");
            
            //Set STOP_FETCH = X to ignore all other response
            function.getExportParameterList().setValue("E_STOP_FETCH", 'X');
            return;
        }
       
        // The handler processes the package with the JCo context and function.
        allPackageHandlers.get(queryID).handlePackageRequest(context, function);
    }

    void registerQuery(SapNWBIQueryID queryID,List<SapNWBIFieldInfo> pFieldInfosList, JCODataFetcher dataFetcher, JCODataFetcherParameters  parameters)
    {
        // Each registration builds a new handler from the field infos, the fetcher and its
        // parameters.
        JCOPackageHandler handler = new JCOPackageHandler(queryID,pFieldInfosList,dataFetcher, parameters);
        allPackageHandlers.put(queryID, handler);
        TraceLog.S("Query registred: " + queryID);
    }

    /**
     * An unknown or already removed ID throws an internal error, so each query must be
     * unregistered once only.
     */
    void unregisterQuery(SapNWBIQueryID queryID)
    {
        JCOPackageHandler oldHandler = allPackageHandlers.remove(queryID);
        if (oldHandler == null)
        {
            throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Unknown query ID: " + queryID);
        }
        TraceLog.S("Query unregistred: " + queryID);
    }

    /**
     * Call only while the query is registered; no handler is looked up otherwise.
     */
    RowIterator getRowIterator(SapNWBIQueryID queryID)
    {
        return allPackageHandlers.get(queryID).getRowIterator();
    }

    /**
     * Forwards the exception to the query's handler; once the query is unregistered, the exception
     * is only logged.
     */
    public void functionExecutionException(SapNWBIQueryID queryID, SapNWBIWrapperException e) 
    {
        JCOPackageHandler handler = allPackageHandlers.get(queryID);

        if (handler != null)
        {
            handler.functionExecutionException(e);
        }
        else
        {
            // Handler no longer available: only log the exception
            TraceLog.Warning("JCOPackageHandler already closed, but there was an unreported function execution exception: " + e);
        }
    }

    // set the handler on closing state
    public void setClosingState(SapNWBIQueryID queryID) 
    {
        // A missing handler only logs a warning, so this can be called after the query is
        // unregistered.
        JCOPackageHandler handler = allPackageHandlers.get(queryID);

        if (handler != null)
        {
            handler.setClosingState();
        }
        else
        {
            TraceLog.Warning("JCOPackageHandler already closed");
        }
    }
    
    /**
     * Back-reference to the server that created this handler.
     */
    public JCOCallbackServer getCallbackServer() 
    {
        return this.callbackServer;
    }    
}
