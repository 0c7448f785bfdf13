package com.torvevia.datafederator.sourcedefiner;

import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnection;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lifecycle order: open with a connection or a factory, configure or import, test or deploy, then
 * close.
 */
public interface DataFederatorSourceDefiner extends
	DataFederatorSourceDeployer, DataFederatorSourceUpdater {
    /**
     * Get the configuration do DataFederator Source Definer
     */
    public Configuration getConfiguration();

    /**
     * Is the source definition completed ? i.e. all
     * mandatory ConfigurationProperty are set
     * @return true if all mandatory ConfigurationProperty are set 
     * false otherwise
     */
    public boolean isCompleted();

    /**
     * Close the data source definer, all connections associated to this source
     * source definer are closed
     * @throws DataFederatorSourceDefinerException 
     */
    public void close() throws DataFederatorSourceDefinerException;

    /**
     * Is data source definer closed ?
     * @return true if the data source definer is closed
     */
    public boolean isClosed();

    /**
     * get available source type descriptors
     * @return the available source type descriptors
     */
    public SourceTypeDescriptor[] getSourceTypeDescriptors();

    /**
     * Open data source definer with a query server connection
     * using an opening the connection opened externally
     * this data source definer does not close the external connection
     * @param connection
     *            open the data source definer using the given connection
     * @throws DataFederatorSourceDefinerException
     */
    public void open(QueryServerConnection connection)
	    throws DataFederatorSourceDefinerException;

    /**
     * Open data source definer with a query server connection factory.
     * this data source definer 
     * opens and closes connections internally using the given factory
     * @param connectionFactory
     *            open the data source definer using the given connection factory
     */
    public void open(QueryServerConnectionFactory connectionFactory);


    /**
     * 	<code>DataFederatorSourceDefiner</code> test from the user information given in the the {@link Configuration}
     * @return info returned by query server as a result on test connection
     * @throws DataFederatorSourceDefinerException if there is an error while testing the connection 
     */
    public String testConnection() throws DataFederatorSourceDefinerException;

    /**
     * import definition.
     * The <code>DataFederatorSourceDefiner</code> 
     * is then configured with the XML file definition ConfigurationProperty
     * @param definition XML definition stream
     * @throws DataFederatorSourceDefinerException if there is a problem with the configuration or the connection
     */ 
    public void importDefinition(InputStream definition) 
    	throws DataFederatorSourceDefinerException;

    /**
     * export the <code>DataFederatorSourceDefiner</code> defintion to the xml format
     * definition ConfigurationProperty is exported to the outputStream
     * @param os definition outputStream
     */
    public void exportDefinition(OutputStream os);
}
