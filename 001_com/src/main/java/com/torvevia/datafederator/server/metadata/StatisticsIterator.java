package com.torvevia.datafederator.server.metadata;

/**
 * Iterator on catalog, schema, table and column statistics.
 * <p>
 * Offers a common interface for statistics.
 */
public interface StatisticsIterator extends MetaDataIterator {

	/**
	 * Returns the value of statistic for the current object
	 * 
	 * 
	 * @return statistic value
	 */
	public abstract long getValue();

	/**
	 * Returns the last update time (Java time in milliseconds) of the statistic for the current object
	 * 
	 * 
	 * @return time of the last update
	 */
	public abstract long getLastUpdateTime();

	/**
	 * Returns the value of user statistic for the current object
	 * 
	 * 
	 * @return statistic value
	 */
	public abstract long getUserValue();

	/**
	 * Returns the last update time (Java time in milliseconds) of the user statistic for the current object
	 * 
	 * 
	 * @return time of the last update
	 */
	public abstract long getUserLastUpdateTime();

	/**
	 * Returns the value of source statistic for the current object
	 * 
	 * 
	 * @return statistic value
	 */
	public abstract long getSourceValue();

	/**
	 * Returns the last update time (Java time in milliseconds) of the source statistic for the current object
	 * 
	 * 
	 * @return time of the last update
	 */
	public abstract long getSourceLastUpdateTime();

	/**
	 * Specifies if there is a user statistic value available for the current object
	 * 
	 * @return <code>true</code> if a user statistic value is available
	 */
	public abstract boolean isUserValueAvailable();
	
	/**
	 * Specifies if there is a source statistic value available for the current object
	 * 
	 * @return <code>true</code> if a source statistic value is available
	 */
	public abstract boolean isSourceValueAvailable();

	/**
	 * Specifies if there is a statistic value available for the current object
	 * 
	 * @return <code>true</code> if a statistic value is available
	 */
	public abstract boolean isValueAvailable();

	/**
	 * Returns the catalog name of the current object
	 * 
	 * @return catalog name
	 */
	public abstract String getCatalogName();
	
	/**
	 * Returns the schema name of the current object
	 * 
	 * @return schema name
	 */
	public abstract String getSchemaName();
	
	/**
	 * Returns the table name of the current object
	 * 
	 * @return table name
	 */
	public abstract String getTableName();

	/**
	 * Returns the column name of the current object
	 * 
	 * @return column name
	 */
	public abstract String getColumnName();

	/**
	 * Returns the secondary column name of the current object
	 * 
	 * @return secondary column name
	 */
	public abstract String getSecondaryColumnName();

	/**
	 * Returns the statistics type
	 * @return statistic type
	 */
	public abstract StatisticsType getStatisticsType();
	
	/**
	 * Returns the policy for statistics usage
	 * 
	 * @return policy type
	 * @see StatisticsUsagePolicyType
	 */
	public abstract StatisticsUsagePolicyType getPolicy();
}
