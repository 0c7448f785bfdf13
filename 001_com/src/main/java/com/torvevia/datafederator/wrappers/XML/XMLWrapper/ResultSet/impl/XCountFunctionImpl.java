/*
 * Counts rows for a count aggregate. Each call adds one to a counter regardless of the tuple
 * passed, and getResultAsString reports the total as decimal text.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XFunction;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

public class XCountFunctionImpl implements XFunction {

	
	private String columnName;
	private int countValue;
	
	
	public  XCountFunctionImpl(String columnName){
		this.columnName=columnName;
		// Starts at zero, so an empty table reports "0". No member resets it, so reusing an
		// instance keeps adding to the earlier count.
		countValue=0;
	}
	
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XFunction#getColumnName()
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XFunction#isAggregation()
	 */
	public boolean isAggregation() {
		return true;
	}

	
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XFunction#call(com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple)
	 */
	public void call(XTuple tuple) {
		countValue++;
	}

	/**
	 * @see com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XFunction#getResultAsString()
	 */
	public String getResultAsString() {
		return ""+countValue;
	}

}
