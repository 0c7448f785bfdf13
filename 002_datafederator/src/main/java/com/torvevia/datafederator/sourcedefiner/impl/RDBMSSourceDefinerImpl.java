/*
 * Shared base for relational-source definers that lists a source's tables and tests its
 * connection. Both operations first redeploy the connector named by the wrapper address and then
 * query through the query-server connection: one reads table metadata for the wrapper's catalog,
 * and the other runs a ping command and returns its text.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.RDBMSSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.TableMetadata;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;
import com.torvevia.datafederator.sourcedefiner.connection.QueryResult;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnection;
import com.torvevia.datafederator.sourcedefiner.connection.Tuple;

import java.util.List;

/**
 * Class used to serve as a common base for definers connecting to RDBMS.
 **/
public abstract class RDBMSSourceDefinerImpl extends DataFederatorSourceDefinerImpl
        implements
            RDBMSSourceDefiner {

    /**
     * Constructor
     * 
     * @param configuration
     */
    protected RDBMSSourceDefinerImpl(final ConfigurationImpl configuration) {
        super(configuration);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSSourceDefiner#getAvailableTables()
     */
    public TableMetadata[] getAvailableTables() throws DataFederatorSourceDefinerException {
        // first: create the needed components the first needed component is the
        // wrapper
        final WrapperAddress wrapperAddress = getWrapperAddress();
        // The undeploy-then-deploy order replaces any earlier deployment under the same connector
        // name before the metadata query runs.
        undeploy(wrapperAddress.getConnectorName());
        executeDeploy(wrapperAddress.getConnectorName(), true, null);

        final QueryServerConnection con = getQueryServerConnection();
        // Only the catalog is given; the other three arguments are null.
        final List<? extends TableMetadata> metadatas = con.getTablesMetadata(wrapperAddress.getCatalog(),
                null, null, null);
        // An empty result is reported as a connection error rather than returned as an empty
        // array.
        if (metadatas.size() == 0) {
            throw ConnectionException.createConnectionNoTables();
        }
        return metadatas.toArray(new TableMetadata[0]);
    }

    @Override
    protected String testSourceConnection() throws DataFederatorSourceDefinerException {
        // first: create the needed components the first needed component is the
        // wrapper
        final WrapperAddress wrapperAddress = getWrapperAddress();
        // Same redeploy as in getAvailableTables, so the ping reaches a freshly deployed
        // connector.
        undeploy(wrapperAddress.getConnectorName());
        executeDeploy(wrapperAddress.getConnectorName(), true, null);
        final String pingCommand = getCommandExecutor().pingInfoCommand(
                wrapperAddress.getConnectorName());
        final QueryResult result = getQueryServerConnection().getQueryResult(pingCommand);
        // Assumes the ping returns at least one row whose first value is a String; otherwise get
        // or the cast throws.
        final String pingInfo = (String) result.getResults().get(0).getValue(0);
        return pingInfo;
    }
}
