package com.torvevia.datafederator.server.clustermanager;

/**
 * Class used to send a message to the cluster manager that the corresponding connector has changed its name. It allows
 * propagating to the other servers in the cluster the new name of the connector.
 * 
 * 
 * @see SynchronizationAgent.
 * @see PropagationAgent.
 * 
 */
public class RenameConnectorEvent extends AbstractConnectorClusterEvent {

    /**
     * Connector's new name, after the event.
     */
    private String newConnectorName;

    /**
     * Create instance.
     * 
     * @param connectorID
     *            renamed connector ID
     * @param newConnectorName
     *            new name for the connector.
     */
    public RenameConnectorEvent(String connectorID, String newConnectorName) {
        super(connectorID);
        // The new name is stored as given, with no check, and may be null.
        this.newConnectorName = newConnectorName;
    }

    /**
     * @return the newConnectorName
     */
    public String getNewConnectorName() {
        return newConnectorName;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.torvevia.datafederator.server.clustermanager.ClusterEvent#getEventType()
     */
    @Override
    public EventType getEventType() {
        return EventType.RENAME_CONNECTOR;
    }

}
