package com.torvevia.datafederator.sourcedefiner;

/**
 * Column with RDBMS hints that the caller can set.
 */
public interface RDBMSColumn extends Column {

	/**
	 * sets whether column is bound
	 * @param b true to set it as bound
	 */
	public void setBound(boolean b);
	
	/**
	 * sets whether column is indexed
	 */
	public void setIndexed(boolean b);

	/**
	 * is column indexed
	 */
	public boolean isIndexed();

	/**
	 * get the column estimated number of distinct values
	 * 
	 * @return column the estimated number of values
	 */
	public String getEstimatedDistinctValues();

	/**
	 * Set the column estimated number of distinct values
	 * 
	 * @param estimatedDistinctValues
	 *            the estimated number of values
	 */
	public void setEstimatedDistinctValues(
			String estimatedDistinctValues);
}
