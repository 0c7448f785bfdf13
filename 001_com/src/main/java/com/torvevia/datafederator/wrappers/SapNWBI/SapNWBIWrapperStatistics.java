/*
 * Gives the query planner table and column cardinalities for the SAP BW source. It reads them from
 * the connection's metadata object. Whether each statistic is offered depends on flags in the
 * connection parameters. Both lookups run only in wait mode: when the caller will not wait, a
 * StatisticWaitModeException is thrown.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.CountStatistic;
import com.torvevia.datafederator.spi.wrapper.StatisticWaitModeException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;

public class SapNWBIWrapperStatistics implements WrapperStatistics {
    
    /**
     * This object is taken from the connection once, in the constructor. The JCo destination, by
     * contrast, is fetched again on every lookup.
     */
    private SapNWBIMetadata nwMetadata;
    private SapNWBIWrapperConnection wrConnection;
    
    public SapNWBIWrapperStatistics(SapNWBIWrapperConnection wrConnection) {
        this.nwMetadata = wrConnection.getNWMetadata();
        this.wrConnection = wrConnection;
    }

    @Override
    public boolean supportsTableCardinalities() {
        return wrConnection.getParameters().getSupportsTableCardinality();
    }

    @Override
    public CountStatistic getTableCardinality(String catalog, String schema, String tableName, boolean waitMode)
            throws StatisticWaitModeException, WrapperException {
        // A caller that will not block gets StatisticWaitModeException at once, because the lookup
        // below is a synchronous call to the backend.
        if (!waitMode) {
            throw new StatisticWaitModeException();
        }
        // The catalog and schema arguments are ignored. Only the table name identifies the table.
        double card = nwMetadata.getTableCardinality(wrConnection.getJCoDestination(), tableName);
        return new CountStatistic(card);
    }

    @Override
    public boolean supportsEstimatedDistinctValues() {
        return wrConnection.getParameters().getSupportsColumnCardinality();
    }

    @Override
    public CountStatistic getEstimatedDistinctValues(String catalog, String schema, String tableName,
            String columnName, boolean waitMode) throws StatisticWaitModeException, WrapperException {
        if (!waitMode) {
            throw new StatisticWaitModeException();
        }
        double card = nwMetadata.getColumnCardinality(wrConnection.getJCoDestination(), tableName, columnName);
        // The metadata reports -1 when it has no estimate. That is returned as null, so no
        // CountStatistic with value -1 reaches the caller.
        if (card == -1) {
            return null;
        }
        return new CountStatistic(card);
    }

}
