package com.torvevia.datafederator.server.metadata;

import java.util.List;

/**
 * The interface to provide access to statistics.
 * 
 */
public interface StatisticsManagement extends StatisticsProvider {
    /**
     * Loads the table-level statistic, or a column-level one when a column name is given, for the
     * source identified by the connector id.
     */
    public StatisticsValueHolder loadCardinality(String connectorId, String tableName, String columnName)
            throws MetaDataException;

    /**
     * Distinct-value count for a column, optionally paired with a secondary column.
     */
    public StatisticsValueHolder loadNbDistinctValues(String connectorId, String tableName, String columnName, String secondaryColumnName)
    	throws MetaDataException;

    /**
     * Delete all statistics for the given source.
     * @param connectorId connector id
     */
    public void deleteStatistics(String connectorId) throws MetaDataException;

    /**
     * Returns an iterator on all recorded statistics (all sources included).
     * 
     * @return statistics iterator
     * @throws MetaDataException
     */
    public RecordedStatisticsIterator getRecordedStatistics() throws MetaDataException;
    
    /**
     * Returns an iterator on recorded statistics of all catalogs.
     * 
     * @return statistics iterator
     * @throws MetaDataException
     */
    public RecordedStatisticsIterator getRecordedStatistics(String connectorId) throws MetaDataException;

    /**
     * Returns an iterator on recorded statistics of all schemas of a catalog.
     * 
     * @return statistics iterator
     * @throws MetaDataException
     */
    public RecordedStatisticsIterator getRecordedStatistics(String connectorId, String catalogName)
            throws MetaDataException;

    /**
     * Returns an iterator on recorded statistics of all tables of a schema.
     * 
     * @return statistics iterator
     * @throws MetaDataException
     */
    public RecordedStatisticsIterator getRecordedStatistics(String connectorId, String catalogName,
            String schemaName) throws MetaDataException;

    /**
     * Returns an iterator on recorded statistics of all columns of a table.
     * 
     * @return statistics iterator
     * @throws MetaDataException
     */
    public RecordedStatisticsIterator getRecordedStatistics(String connectorId, String catalogName,
            String schemaName, String tableName) throws MetaDataException;
    
    /**
     * Add or update a source statistics set
     * @param connectorId connector id
     * @param list list of statistics to add or update
     * @return the list of statistics
     * @throws MetaDataException
     */
    public List<? extends StatisticsValueHolder> addOrUpdateStatisticsSourceValue(String connectorId, List<? extends InputStatisticsValueHolder> list) throws MetaDataException;

    /**
     * Add or update a user statistics set
     * @param connectorId connector id
     * @param list list of statistics to add or update
     * @return the list of statistics
     * @throws MetaDataException
     */
    public List<? extends StatisticsValueHolder> addOrUpdateStatisticsUserValue(String connectorId, List<? extends InputStatisticsValueHolder> list) throws MetaDataException;

    /**
     * Add or update a usage policy set
     * @param connectorId connector id
     * @param list list of statistics to add or update
     * @return the list of statistics
     * @throws MetaDataException
     */
    public List<? extends StatisticsValueHolder> addOrUpdateStatisticsUsagePolicyType(String connectorId, List<? extends InputStatisticsValueHolder> list) throws MetaDataException;
}
