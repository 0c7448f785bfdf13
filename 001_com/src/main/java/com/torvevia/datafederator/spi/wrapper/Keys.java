package com.torvevia.datafederator.spi.wrapper;

public interface Keys {

	public boolean next() throws WrapperException;

	public String getName() throws WrapperException;

	public boolean isPrimary() throws WrapperException;

	/**
	 * Number of columns of the current key; bounds the index passed to getColumnName.
	 */
	public int getColumnCount() throws WrapperException;

	public String getColumnName(int index) throws WrapperException;

	/**
	* Closes the keys metadata iterator and releases any resource associated with the iterator.
	*/
	public void close();
}
