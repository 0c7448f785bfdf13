package com.torvevia.datafederator.sourcedefiner.impl;

/**
 * Contains all the XML tag and attribute names used for the source definition description.
 * Potentially usable by several implementations.
 *
 */
public abstract class XMLConstants {

	/** Configuration tag */
	public static final String ELEMENT_CONFIGURATION = "CONFIGURATION";
	/** Property tag */
	public static final String ELEMENT_PROPERTY = "PROPERTY";
	/** Source definition tag */
	public static final String ELEMENT_SOURCE = "SOURCE";
	/** Table tag */
	static final String ELEMENT_TABLE = "TABLE";
	/** Schema tag */
	static final String ELEMENT_SCHEMA = "SCHEMA";
	/** Column (metatableNode) tag */
	static final String ELEMENT_COLUMN = "COLUMN";
	/** All tables tag */
	static final String ELEMENT_TABLES = "TABLES";
	/** Name attribute */
	public static final String ATTRIBUTE_NAME = "name";
	/** rootName attribute */
	public static final String ATTRIBUTE_ROOT_NAME = "rootName";
	/** vertexName attribute */
	public static final String ATTRIBUTE_VERTEX_NAME = "vertexName";
	/** value attribute */
	public static final String ATTRIBUTE_VALUE = "value"; //$NON-NLS-1$
	/** showAllTables attribute */
	static final String ATTRIBUTE_SHOW_ALL_TABLES = "showAllTables";
	/** desc attribute */
	static final String ATTRIBUTE_DESCRIPTION = "desc";
	/** type attribute */
	static final String ATTRIBUTE_TYPE = "type";
	/** Password property attribute */
	static final String PROPERTY_PASSWORD = "password";
	/** impl class attribute */
	static final String ATTRIBUTE_IMPL_CLASS_NAME = "implementationClassName"; //$NON-NLS-1$

}
