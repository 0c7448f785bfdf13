package com.torvevia.datafederator.spi.wrapper;

/**
 * This interface is implemented by a wrapper to enable Business Objects
 * Data Federator to execute queries and retrieve results on the data source.
 */
public interface WrapperPreparedStatement {
    /**
     * Executes the prepared query with one set of parameter values and returns a new result set.
     */
    public WrapperResultSet execute(WrapperQueryParameterSet queryParameters)
        throws WrapperException;

    /**
     * Can be called from another thread to abort an execute call that is still running.
     */
    public void cancel() throws WrapperException;

    public void close() throws WrapperException;
}
