/*
 * Source definer for sources reached through the connection server. It gives the shared definer
 * base the CS-specific table and configuration types. Connectivity queries and building the
 * wrapper definition go to one ConnectionServerConfigurationBuilder, created on first use and kept
 * for the definer's lifetime. createWDFile copies the current configuration into that builder and
 * returns the generated XML, while testSourceConnection redeploys the connector and returns the
 * server's ping reply.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;
import com.torvevia.datafederator.sourcedefiner.connection.QueryResult;
import com.torvevia.datafederator.sourcedefiner.connection.Tuple;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.ConnectionServerConnectivity;
import com.torvevia.datafederator.sourcedefiner.impl.DataFederatorSourceDefinerImpl;
import com.torvevia.datafederator.sourcedefiner.impl.TableImpl;

public class CSBasedSourceDefinerImpl extends DataFederatorSourceDefinerImpl implements CSBasedSourceDefiner {

    //creation of the connectionbuilder for connection server
    //it is kept up as long as the SourceDefiner is
    private ConnectionServerConfigurationBuilder builder = null;

    //call superclass parametrized constructor with the parametrized object
    public CSBasedSourceDefinerImpl() {
        super(new CSBasedConfigurationImpl());

    }

    @Override
    protected TableImpl createNewTable() {
        return new CSBasedTableImpl();
    }

    @Override
    protected String createWDFile() throws ConnectorConfigurationException, ConnectionException {
        // setParameters must run first because getConnectorConfiguration refuses to build unless
        // the last setParameters call succeeded. An unsupported network layer and database pair
        // fails here with ConnectorConfigurationException.
        getCSConfigurationBuilder().setParameters(getConfiguration().getNetworkLayer(), getConfiguration().getDatabase(),
                getConfiguration().getConnectString(), getConfiguration().getParamString());
        // The field can be read directly because the getCSConfigurationBuilder call above has
        // already created it.
        return this.builder.getConnectorConfiguration();

    }

    @Override
    protected String testSourceConnection() throws ConnectionException, DataFederatorSourceDefinerException {
        String connectorName = getWrapperAddress().getConnectorName();

        // Undeploying before deploying means the ping runs against a deployment made from the
        // current settings.
        undeploy(connectorName);
        executeDeploy(connectorName, true, null);
        String pingCommand = getCommandExecutor().pingInfoCommand(connectorName);

        QueryResult result = getQueryServerConnection().getQueryResult(pingCommand);
        // The ping reply is read from the first column of the first row of the result.
        String pingInfo = (String) result.getResults().get(0).getValue(0);
        return pingInfo;
    }


    ////
    //Implementation of the CSBasedSourceDefiner interface
    ////
    @Override
    public CSBasedConfiguration getConfiguration() {
        // The constructor hands the superclass a CSBasedConfigurationImpl, which is the type this
        // cast expects.
        return (CSBasedConfiguration) super.getConfiguration();
    }

    public ConnectionServerConnectivity[] getConnectionServerConnectivities() throws ConnectionException {
        return getCSConfigurationBuilder().getConnectionServerConnectivities();
    }

    public boolean isConnectionServerConnectivitySupported(String dbms, String networkLayer) throws ConnectionException {
        return getCSConfigurationBuilder().isConnectivitySupported(dbms, networkLayer);
    }


    /*****
     * Private methodes
     */

    private ConnectionServerConfigurationBuilder getCSConfigurationBuilder() throws ConnectionException {
        if (this.builder == null) {


            try {
                this.builder = new ConnectionServerConfigurationBuilder(getQueryServerConnection());
            } catch (ConnectorConfigurationException exc) {
                // The builder constructor's checked exception is rethrown unchecked, because this
                // helper declares only ConnectionException.
                throw new RuntimeException(exc);
            }

        }

        return this.builder;
    }
}
