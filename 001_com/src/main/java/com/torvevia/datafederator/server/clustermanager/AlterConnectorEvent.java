/*
 * Cluster event for an altered connector: it carries the connector ID and its definition, property
 * and refresh version numbers, all held by the abstract parent, and reports ALTER_CONNECTOR as its
 * type.
 */
package com.torvevia.datafederator.server.clustermanager;

/**
 * A connector has been altered
 */
public class AlterConnectorEvent extends AbstractConnectorClusterEvent
{
    public AlterConnectorEvent( final String connectorID,
                                final long connectorDefinitionVersion,
                                final long connectorPropertyVersion,
                                final long connectorRefreshVersion )
    {
        super( connectorID, connectorDefinitionVersion,
               connectorPropertyVersion, connectorRefreshVersion );
    }

    /**
     * @return EventType.ALTER_CONNECTOR
     */
    public EventType getEventType()
    {
        // ClusterEventFactory switches on this value to cast an event back to this class when
        // building its request.
        return EventType.ALTER_CONNECTOR;
    }

}
