package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

/**
 * Names of the functions known to the XML wrapper.
 */
public class XFunctionTable {
	
	//Counts rows in a table
	public static final String COUNT="count";
}
