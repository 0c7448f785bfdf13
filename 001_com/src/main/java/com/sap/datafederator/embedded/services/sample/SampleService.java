package com.sap.datafederator.embedded.services.sample;

/**
 * Interface to obtain the name of the local cluster server
 */
public interface SampleService {

    /**
     * @return the name of the local cluster server
     * @throws SampleServiceException if the name cannot be retrieved
     */
    public abstract String getLocalServerName() throws SampleServiceException;

    /**
     * Throws a SampleServiceException wrapping a LeSelectException.
     * @throws SampleServiceException
     */
    public abstract void createServiceExceptionForLeSelectException() throws SampleServiceException;

}
