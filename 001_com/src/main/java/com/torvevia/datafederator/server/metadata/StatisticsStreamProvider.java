package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * The interface to provide stream iterators on statistics.
 * 
 */
public interface StatisticsStreamProvider {
	/**
	 * Returns an iterator on statistics of a source
	 *  
	 * @return statistics iterator
	 * @throws LeSelectException
	 * @throws IllegalArgumentException
	 */
    public StatisticsIterator getStatistics(StatisticsType statisticsType, String connectorId) throws LeSelectException, IllegalArgumentException;

	/**
	 * Returns an iterator on statistics of all catalogs
	 *  
	 * @return statistics iterator
	 * @throws LeSelectException
	 * @throws IllegalArgumentException
	 */
    public StatisticsIterator getStatistics(StatisticsType statisticsType, String connectorId, String catalogName) throws LeSelectException, IllegalArgumentException;
    
    /**
	 * Returns an iterator on statistics of all schemas of a catalog
	 *  
	 * @return statistics iterator
	 * @throws LeSelectException
	 * @throws IllegalArgumentException
	 */
    public StatisticsIterator getStatistics(StatisticsType statisticsType, String connectorId, String catalogName, String schemaName) throws LeSelectException, IllegalArgumentException;
    
    /**
	 * Returns an iterator on statistics of all tables of a schema
	 *  
	 * @return statistics iterator
	 * @throws LeSelectException
	 * @throws IllegalArgumentException
	 */
    public StatisticsIterator getStatistics(StatisticsType statisticsType, String connectorId, String catalogName, String schemaName, String tableName) throws LeSelectException, IllegalArgumentException;

}
