package com.torvevia.datafederator.server.clustermanager;

/**
 * Class used to send a message to the cluster manager that the corresponding connector statistics has been dropped. It allows
 * propagating to the other servers in the cluster that the corresponding connector statistics should be invalidated.
 * 
 * 
 * @see SynchronizationAgent.
 * @see PropagationAgent.
 * 
 */
public class DropStatisticsEvent implements ClusterEvent {
    /**
     * Connector ID for which statistics should be invalidated.
     */
    String connectorID;

    /**
     * Create instance.
     * 
     * @param connectorID
     *            dropped connector statistics ID
     */
    public DropStatisticsEvent(String connectorID) {
        // The ID is stored as given, with no check, so it may be null.
        this.connectorID = connectorID;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.torvevia.datafederator.server.clustermanager.ClusterEvent#getEventType()
     */
    @Override
    public EventType getEventType() {
        // Distinct from the drop-connector type so observers can drop only the statistics.
        return EventType.DROP_STATISTICS;
    }

    /**
     * @return the connectorID
     */
    public String getConnectorID() {
        // Package code may also write connectorID directly, since the field is not private.
        return connectorID;
    }

}
