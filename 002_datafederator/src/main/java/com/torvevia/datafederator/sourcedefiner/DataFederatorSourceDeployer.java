package com.torvevia.datafederator.sourcedefiner;

import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;

import java.util.Properties;

/**
 * DataFederatorSourceDeployer deploys {@link DataFederatorSourceDefiner} definition
 * on DataFederator Server
 * 
 */
public interface DataFederatorSourceDeployer {
    /**
     * Deploy the source definition to DataFederator Server
     * @param connectorName the name of the connector in data federation
     * @throws DataFederatorSourceDefinerException if there is a problem while deploying
     * {@link DataFederatorSourceDefiner} definition to DataFederator Server
     */
    public void deploy(String connectorName) throws DataFederatorSourceDefinerException;

    /**
     * Deploy the source definition to DataFederator Server
     * @param connectorName the name of the connector in data federation
     * @param properties (adapter properties)
     * @throws DataFederatorSourceDefinerException if there is a problem while deploying
     * {@link DataFederatorSourceDefiner} definition to DataFederator Server
     */
    public void deploy(String connectorName, Properties properties) throws DataFederatorSourceDefinerException;

    /**
     * Undeploy the source definition to Data Federator Server
     * 
     * @param connectorName the name of the connector in data federation
     * @throws ConnectionException if there is a problem while undeploying
     * {@link DataFederatorSourceDefiner} definition to DataFederator Server
     */
    public void undeploy(String connectorName) throws ConnectionException;

    /**
     * Alter deploy the source definition to DataFederator Server
     * 
     * @param connectorName the name of the connector in data federation
     * @throws DataFederatorSourceDefinerException if there is a problem while alter deploying
     * {@link DataFederatorSourceDefiner} definition to DataFederator Server
     */
    public void alterdeploy(String connectorName) throws DataFederatorSourceDefinerException;

    /**
     * Alter deploy the source definition to DataFederator Server
     * 
     * @param connectorName the name of the connector in data federation
     * @param properties (adapter properties)
     * @throws DataFederatorSourceDefinerException if there is a problem while alter deploying
     * {@link DataFederatorSourceDefiner} definition to DataFederator Server
     */
    public void alterdeploy(String connectorName, Properties properties) throws DataFederatorSourceDefinerException;
}
