package com.torvevia.datafederator.wrappers.XML.metadata;

/**
 * The XMLWrapperKey interface. It is used for getting keys metadata through XMLWrapperKeysImpl.
 */
public interface XMLWrapperKey {

	/**
	 * Get key name
	 * @return key name
	 */
	String getName();
		
	/**
	 * Get column count in this key
	 * @return column count
	 */
	int getColumnCount();
	
	/**
	 * get column name
	 * @param index zero-based column index
	 * @return column name
	 */
	String getColumnName(int index);

    /**
     * Is it a primary key
     * @return true if it is a primary key
     */
	boolean isPrimary();	
	
	/**
	 * add a column name in this key
	 * @param columnName column name
	 */
	void addColumnName(String columnName);
}
