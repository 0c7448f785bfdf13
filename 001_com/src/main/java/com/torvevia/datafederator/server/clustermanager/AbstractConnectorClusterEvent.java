package com.torvevia.datafederator.server.clustermanager;

/**
 * Abstract connector cluster event
 */
public abstract class AbstractConnectorClusterEvent implements ClusterEvent
{
    /**
     * The connector id
     */
    String connectorID;

    /**
     * The connector version that comes from the connector's definition
     */
    long connectorDefinitionVersion;

    /**
     * The connector version that comes from the connector's properties
     */
    long connectorPropertyVersion;

    /**
     * The connector version that comes from the connector's refresh
     */
    long connectorRefreshVersion;

    /**
     * Leaves all three versions at zero; only the connector ID is set, which suits events that
     * carry no versions.
     */
    public AbstractConnectorClusterEvent(String connectorID)
    {
        // The ID is stored as given, with no null or empty check.
        this.connectorID = connectorID;
    }

    /**
     * Subclasses that carry versions pass all three through here, and the factory writes each one
     * to its own request option.
     */
    public AbstractConnectorClusterEvent(final String connectorID,
            final long connectorDefinitionVersion,
            final long connectorPropertyVersion,
            final long connectorRefreshVersion)
    {
        // The three versions are kept separate so a receiver can tell whether the definition, the
        // properties or the refresh changed.
        this.connectorID = connectorID;
        this.connectorDefinitionVersion = connectorDefinitionVersion;
        this.connectorPropertyVersion = connectorPropertyVersion;
        this.connectorRefreshVersion = connectorRefreshVersion;
    }

    /**
     * @return The connector ID
     */
    public String getConnectorID()
    {
        return connectorID;
    }

    /**
     * @return the connector version that comes from the connector's definition
     */
    public long getConnectorDefinitionVersion()
    {
        return connectorDefinitionVersion;
    }

    /**
     * @return the connector version that comes from the connector's properties
     */
    public long getConnectorPropertyVersion()
    {
        return connectorPropertyVersion;
    }

    /**
     * @return the connector version that comes from the connector's refresh
     */
    public long getConnectorRefreshVersion()
    {
        return connectorRefreshVersion;
    }

}
