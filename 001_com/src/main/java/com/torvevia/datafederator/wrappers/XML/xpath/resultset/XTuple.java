package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Represents a tuple in a projection
 *
 */
public interface XTuple {
	
	/**
	 * Returns the value of the projection aggregate at the given
	 * index.
	 * @param n
	 * @return the projection aggregate
	 * @throws WrapperException
	 */
	public Object getValue(int n) throws WrapperException;
	

}
