package com.torvevia.datafederator.server.clustermanager;

/**
 * A cluster event for version update
 */
public interface ClusterEvent
{
    /**
     * Type of the cluster event
     */
    public enum EventType
    {
        /**
         * A connector has been refreshed in the cluster
         */
        REFRESH_CONNECTOR,
        /**
         * A connector has been altered in the cluster
         */
        ALTER_CONNECTOR,
        /**
         * The properties of a connector have changed
         */
        CHANGE_CONNECTOR_PROPERTIES,
        /**
         * A connector has been renamed
         */
        RENAME_CONNECTOR,
        /**
         * A connector has been dropped in the cluster
         */
        DROP_CONNECTOR,
        /**
         * The statistics have changed for one connector
         */
        CHANGE_STATISTICS,
        /**
         * The statistics have been dropped for one connector
         */
        DROP_STATISTICS,
        /**
         * The parameters have changed
         */
        CHANGE_PARAMETERS,
        /**
         * Synchronization event
         */
        SYNCHRONIZE
    };

    /**
     * @return TYPE of the event
     */
    public EventType getEventType();
}
