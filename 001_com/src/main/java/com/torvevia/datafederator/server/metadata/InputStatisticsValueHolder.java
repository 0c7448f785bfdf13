package com.torvevia.datafederator.server.metadata;

/**
 * Represents a statistics value
 * 
 */
public interface InputStatisticsValueHolder
{

	/**
	 * Gets the source catalog to which this statistics is related to
	 * 
	 * @return the source catalog to which this statistics is related to
	 */
	String getCatalogName();

	/**
	 * Gets the source schema to which this statistics is related to
	 * 
	 * @return the source schema to which this statistics is related to
	 */
	String getSchemaName();

	/**
	 * Gets the virtual table to which this statistics is related to
	 * 
	 * @return the virtual table to which this statistics is related to
	 */
	String getTableName();

	/**
	 * Gets the virtual column to which this statistics is related to
	 * 
	 * @return the virtual column to which this statistics is related to
	 */
	String getColumnName();

	/**
	 * Gets the second virtual column (only for multicolumn statistics)
	 * 
	 * @return the second virtual column (only for multicolumn statistics)
	 */
	String getSecondaryColumnName();

	/**
	 * Gets the value of this statistics
	 * 
	 * @return the value of this statistics
	 */
	String getValue();

	/**
	 * Sets the value of this statistics
	 * 
	 * @param value
	 *            the value of this statistics
	 */
	void setValue(String value);

	/**
	 * Gets the last collect time
	 * 
	 * @return the last collect time
	 */
	long getTime();

	/**
	 * Gets the type of this statistics
	 * 
	 * @return the type of this statistics
	 */
	StatisticsType getStatisticsType();

	/**
	 * Sets the type of this statistics
	 * 
	 * @param type
	 *            the type of this statistics
	 */
	void setStatisticsType(StatisticsType type);
}
