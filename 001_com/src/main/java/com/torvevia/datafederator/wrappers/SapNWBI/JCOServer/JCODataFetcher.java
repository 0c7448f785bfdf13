/*
 * Ties one query ID to the package dispatcher: the constructor registers a package handler for the
 * query, getIterator reads its rows, and close removes it.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIFieldInfo;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIQueryID;

import java.util.List;

public class JCODataFetcher
{
    private SapNWBIQueryID queryID;
    private JCOPackageDispatcherHandler callbackHandler;

    public JCODataFetcher(JCODataFetcherParameters parameters,List<SapNWBIFieldInfo> pFieldInfos, SapNWBIQueryID queryID, JCOPackageDispatcherHandler callbackHandler)
    {
        this.queryID = queryID;
        this.callbackHandler = callbackHandler;
        // Registered here, so packages for queryID are accepted as soon as the object exists;
        // close may run only once, as a second unregister throws.
        callbackHandler.registerQuery(queryID, pFieldInfos, this,parameters);
    }

    public RowIterator getIterator()
    {   
        return callbackHandler.getRowIterator(queryID);
    }

    void close()
    {   
        callbackHandler.unregisterQuery(queryID);
    }
}
