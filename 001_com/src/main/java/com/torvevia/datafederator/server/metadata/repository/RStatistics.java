package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataIterator;

/**
 * Iterator over statistics rows. The user value and source value each have their own time, and
 * either value may be null because they are boxed Longs.
 */
public interface RStatistics extends MetaDataIterator{
	
	
	/**
	 * Version of the owning connector's statistics, the same value given by RStatisticsConnectors.
	 */
	public long  getConnectorStatisticsVersionNumber ();

	/**
	 * get the type of the statistic
	 * 
	 * @return int
	 */
	public int getStatisticsType();

	public String getCatalogName();
	
	public String getConnectorId();

	public String getSchemaName();

	public String getTableName();

	public String getColumnName();

	public String getSecondaryColumnName();

	public Long getUserValue();

	public long getUserTime();

	public Long getSourceValue();

	public long getSourceTime();

	/**
	 * get the current usage policy type for this statistic
	 * 
	 * @return int
	 */
	public int getUsagePolicyType();

	  
}
