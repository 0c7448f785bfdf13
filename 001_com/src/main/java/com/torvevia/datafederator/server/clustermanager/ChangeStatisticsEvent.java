package com.torvevia.datafederator.server.clustermanager;

/**
 * The statistics have changed for this connector
 */
public class ChangeStatisticsEvent implements ClusterEvent
{
    /**
     * The connector id
     */
    String connectorID;

    /**
     * The statistics version number
     */
    long statisticsVersion;

    /**
     * Creates the event
     * 
     * @param connectorID the connector ID
     * @param statisticsVersion statistics versions
     */
    public ChangeStatisticsEvent( final String connectorID,
            final long statisticsVersion )
    {
        // The ID is sent together with the statistics version as one of the three options of the
        // request.
        this.connectorID = connectorID;
        // The value is sent as the StatisticsVersion option and read back with getLong.
        this.statisticsVersion = statisticsVersion;
    }

    /**
     * @return EventType.CHANGE_STATISTICS
     */
    public EventType getEventType()
    {
        // This value is matched in both directions of the factory switch.
        return EventType.CHANGE_STATISTICS;
    }

    /**
     * @return connectorID
     */
    public String getConnectorID()
    {
        return connectorID;
    }

    /**
     * @return statistics version
     */
    public long getStatisticsVersion()
    {
        return statisticsVersion;
    }

}
