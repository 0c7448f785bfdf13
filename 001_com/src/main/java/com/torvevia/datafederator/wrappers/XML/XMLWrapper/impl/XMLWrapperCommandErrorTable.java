/*
 * Error messages returned inside an error element by wrapper commands.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

public class XMLWrapperCommandErrorTable {
	public static final String INVALIDCONFIG = "Invalid Wrapper Configuration";
	public static final String NULLSCHEMA = "Null Schema String";
}
