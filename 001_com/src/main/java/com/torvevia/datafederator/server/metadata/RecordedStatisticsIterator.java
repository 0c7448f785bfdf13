package com.torvevia.datafederator.server.metadata;

/**
 * Iterator on recorded catalog, schema, table and column statistics.
 * <p>
 * Offers a common interface for statistics.
 */
public interface RecordedStatisticsIterator extends StatisticsIterator {

    /**
     * Returns the value of usage weight for current object.
     * <p>
     * It indicates the importance of a given object based on its usage.
     * 
     * 
     * @return statistic value
     */
    public double getUsageWeight();

    /**
     * Returns the last time that the table was accessed. The time is a count of
     * milliseconds from 01/01/1970 as returned by {@link System#currentTimeMillis()}
     * .
     * 
     * 
     * @return statistic value
     */
    public long getLastRequestTime();

    /**
     * Returns the number of request on this table.
     * 
     * 
     * @return statistic value
     */
    public long getNumberOfRequests();

}
