/*
 * Implements the sample service on top of the cluster manager singleton, and each method first
 * calls ClusterManager.createInstance. A ClusterManagerException is wrapped first in
 * CheckedLeSelectException and then in SampleServiceException under DF_EXCEPTION_ID, so callers
 * only ever see the service exception.
 */
package com.sap.datafederator.embedded.services.sample.impl;

import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.clustermanager.ClusterManagerException;
import com.sap.datafederator.embedded.services.sample.SampleService;
import com.sap.datafederator.embedded.services.sample.SampleServiceException;
import com.sap.datafederator.service.exception.CheckedLeSelectException;

/**
 * Implementation of the {@link SampleService}.
 */
public class SampleServiceImpl implements SampleService {

    @Override
    public String getLocalServerName() throws SampleServiceException {
        try {
            // Called on every request before getInstance, so the singleton exists even when this
            // is the first use of the cluster manager.
            ClusterManager.createInstance();
            return ClusterManager.getInstance().getLocalServerName();
        } catch (ClusterManagerException e) {
            throw new SampleServiceException(SampleServiceException.DF_EXCEPTION_ID, new CheckedLeSelectException(e));
        }
    }

    @Override
    public void createServiceExceptionForLeSelectException() throws SampleServiceException {
        try {
            // Only instance creation is attempted, and the method returns normally when creation
            // succeeds.
            ClusterManager.createInstance();
            // if it fails, catch the exception and wrap it in a DataFederationServiceException
        }
        catch (ClusterManagerException e) {
            throw new SampleServiceException(SampleServiceException.DF_EXCEPTION_ID, new CheckedLeSelectException(e));
        }
    }

}
