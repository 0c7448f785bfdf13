package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet;

import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

/**
 * A function evaluated over result set tuples, either per row as a projection or accumulated over
 * all rows as an aggregation.
 */
public interface XFunction {

	/**
	 * @return name of the column produce when executing this function
	 */
	String getColumnName();
	
	/**
	 * return true if this function is an aggregation, false if this 
	 *         function is a projection
	 */
	boolean isAggregation();
	
	/**
	 * call this function on the specified tuple
	 * @param rsTuple tuple on which we execute the function
	 */
	void call(XTuple rsTuple);
	
	/**
	 * @return get result of fonction call on a resultset
	 */
	String getResultAsString();
}
