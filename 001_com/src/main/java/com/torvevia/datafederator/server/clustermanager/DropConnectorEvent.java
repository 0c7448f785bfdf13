package com.torvevia.datafederator.server.clustermanager;

/**
 * Class used to send a message to the cluster manager that the corresponding connector has been dropped. It allows propagating
 * to the other servers in the cluster that the corresponding connector should be invalidated.
 * 
 * 
 * @see SynchronizationAgent.
 * @see PropagationAgent.
 * 
 */
public class DropConnectorEvent extends AbstractConnectorClusterEvent {

    /**
     * Create instance.
     * 
     * @param connectorID
     *            dropped connector ID
     */
    public DropConnectorEvent(String connectorID) {
        // Only the ID is passed; the version fields are left to the parent's one-argument
        // constructor.
        super(connectorID);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.torvevia.datafederator.server.clustermanager.ClusterEvent#getEventType()
     */
    @Override
    public EventType getEventType() {
        return EventType.DROP_CONNECTOR;
    }

}
