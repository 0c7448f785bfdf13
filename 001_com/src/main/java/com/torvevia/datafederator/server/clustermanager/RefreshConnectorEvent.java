package com.torvevia.datafederator.server.clustermanager;

/**
 * Class used to notify servers in the cluster that a connector does not have the latest version of its connection properties,
 * and has to refresh this properties in its connection manager. It allows propagating to other local objects in each server that
 * the connection properties they use may be out of date.
 * 
 * 
 * @see SynchronizationAgent.
 * @see PropagationAgent.
 * 
 */
public class RefreshConnectorEvent extends AbstractConnectorClusterEvent {

    /**
     * Create instance.
     * 
     * @param connectorID
     *            refreshed connector ID.
     * @param connectorDefinitionVersion
     * @param connectorPropertyVersion
     * @param connectorRefreshVersion
     */
    public RefreshConnectorEvent(String connectorID, long connectorDefinitionVersion, long connectorPropertyVersion,
            long connectorRefreshVersion) {
        // All three version numbers are passed so receivers can compare them against their own
        // copies.
        super(connectorID, connectorDefinitionVersion, connectorPropertyVersion, connectorRefreshVersion);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.torvevia.datafederator.server.clustermanager.ClusterEvent#getEventType()
     */
    @Override
    public EventType getEventType() {
        return EventType.REFRESH_CONNECTOR;
    }
}
