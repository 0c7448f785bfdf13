package com.torvevia.datafederator.server.clustermanager;

/**
 * The connector properties have changed
 */
public class ChangeConnectorPropertiesEvent extends
        AbstractConnectorClusterEvent
{
    /**
     * Creates the event
     * 
     * @param connectorID
     * @param connectorDefinitionVersion
     * @param connectorPropertyVersion
     * @param connectorRefreshVersion
     */
    public ChangeConnectorPropertiesEvent( final String connectorID,
            final long connectorDefinitionVersion,
            final long connectorPropertyVersion,
            final long connectorRefreshVersion )
    {
        // The versions come straight from the request options when the factory rebuilds the event.
        super( connectorID, connectorDefinitionVersion,
                connectorPropertyVersion, connectorRefreshVersion );
    }

    /**
     * @return EventType.CHANGE_CONNECTOR_PROPERTIES
     */
    public EventType getEventType()
    {
        // Must match the CHANGE_CONNECTOR_PROPERTIES case in the factory, which casts on this
        // value.
        return EventType.CHANGE_CONNECTOR_PROPERTIES;
    }

}
