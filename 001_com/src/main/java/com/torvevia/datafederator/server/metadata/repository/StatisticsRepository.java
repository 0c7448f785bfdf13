package com.torvevia.datafederator.server.metadata.repository;

/**
 * Per-connector store of statistics values. The add methods return an RStatistics, and the get
 * methods return iterators that are documented as never null.
 */
public interface  StatisticsRepository {

	/**
	 * This method adds or update a statistic value.
	 * 
	 * @param connectorId
	 *            connector id
	 * @param inStatistics
	 *            RStatistics obtained from user request
	 * @throws StatisticsRepositoryException
	 */
	public RStatistics addOrUpdateStatisticsUserValue(String connectorId, RStatistics inStatistics)
			throws StatisticsRepositoryException;

	/**
	 * This method adds or update a statistic value.
	 * 
	 * @param connectorId
	 *            connector id
	 * @param inStatistics
	 *            RStatistics obtained from user request
	 * @throws StatisticsRepositoryException
	 */
	public RStatistics addOrUpdateStatisticsSourceValue(String connectorId, RStatistics inStatistics)
			throws StatisticsRepositoryException;
	

	/**
	 * This method adds or update usage policy
	 * 
	 * @param connectorId
	 *            connector id
	 * @param inStatistics
	 *            RStatistics obtained from user request
	 * @throws StatisticsRepositoryException
	 */
	public RStatistics addOrUpdateStatisticsUsagePolicyType(String connectorId, RStatistics inStatistics)
			throws StatisticsRepositoryException;



	/**
	 * stream table statistics (all connectors) which match the parameters
	 * 
	 * @param inCatalogName
	 *            (must not be null)
	 * @param inSchemaName
	 *            (must not be null)
	 * @param inTableName
	 *            (must not be null)
	 * @return <p>
	 *         iterator on RStatistics objects (NOT null)
	 *         </p>
	 */
	public RStatistics getTableStatistics(
			String inCatalogName, 
			String inSchemaName, 
			String inTableName)
			throws StatisticsRepositoryException;

	/**
	 * stream schema statistics (all connectors) which match the parameters
	 * 
	 * @param inCatalogName
	 *            (must not be null)
	 * @param inSchemaName
	 *            (must not be null)
	 * @return <p>
	 *         iterator on RStatistics objects (NOT null)
	 *         </p>
	 */
	public RStatistics getSchemaStatistics(String inCatalogName, String inSchemaName)
			throws StatisticsRepositoryException;

	/**
	 * stream connector statistics which match the parameters
	 * 
	 * @param inConnectorId
	 *            connector identifier (must not be null)
	 * @return <p>
	 *         iterator on RStatistics objects (NOT null)
	 *         </p>
	 */
	public RStatistics getConnectorStatistics(String inConnectorId)
			throws StatisticsRepositoryException;

	/**
	 * 
	 * @param inConnectorId
	 *            connector id
	 * @return version number
	 */
	public long getConnectorStatisticsVersionNumber(String inConnectorId);

	/**
	 * Lists the statistics version of every connector, while the overload returns the version for
	 * one connector.
	 */
	public RStatisticsConnectors getConnectorStatisticsVersionNumber();

	/**
	 * 
	 * @param inConnectorId
	 *            connector id
	 */
	public void dropConnector(String inConnectorId) throws StatisticsRepositoryException;

	/**
	 * 
	 * @param inConnectorId
	 *            String
	 * @param inStatistics
	 *            RStatistics
	 */
	public long dropConnectorStatistics(String inConnectorId, RStatistics inStatistics) throws StatisticsRepositoryException;
	
	
	/**
	 * This method clears the repository.
	 * 
	 * @throws StatisticsRepositoryException
	 */
	public void clear() throws StatisticsRepositoryException;
	
	/**
	 * This method shuts down the repository.
	 * 
	 * @throws StatisticsRepositoryException
	 */
	public void shutdown() throws StatisticsRepositoryException;


	
	/**
	 * Returns the statistics of all connectors, with no filter applied.
	 */
	public RStatistics getStatistics() throws StatisticsRepositoryException;
}
