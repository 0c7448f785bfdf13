/*
 * Names of XML Schema components, written as bare local names so they match element names after
 * the parser strips prefixes. The same strings become the component names of tree nodes, so they
 * are also the keys of each node's child map.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

public abstract class XMLSchemaComponents {

	/**
	 * These two keep the xsi prefix, unlike the bare names below.
	 */
	static final String NAMESPACE_SCHEMA_LOCATION="xsi:schemaLocation";
	static final String NO_NAMESPACE_SCHEMA_LOCATION="xsi:noNamespaceSchemaLocation";

	static final String XML_SCHEMA="schema";
	
	/**
	 * Only this and the next two constants are public; the rest are visible only within the
	 * package.
	 */
	public static final String XML_ELEMENT="element";
	
	public static final String XML_ATTRIBUTE="attribute";
	
	public static final String COMPLEX_TYPE="complexType";
	
	static final String SIMPLE_TYPE="simpleType";
	
	static final String SIMPLE_CONTENT="simpleContent";
	
	static final String COMPLEX_CONTENT="complexContent";
	
	static final String SEQUENCE="sequence";
	
	static final String CHOICE="choice";
	
	static final String ALL="all";
	
	static final String GROUP="group";
	
	static final String MODEL_GROUP="modelGroup";
	
	static final String PARTICLE="particle";
	
	static final String RESTRICTION="restriction";
	
	static final String EXTENSION="extension";
	
	static final String UNIQUE="unique";
	
	static final String ATTRIBUTE_GROUP="attributeGroup";
	
	static final String ENUMERATION="enumeration";
	
	static final String INCLUDE="include";

	static final String LIST="list";

	static final String XS_IMPORT="import";

	static final String ANY_ATTRIBUTE="anyAttribute";

	static final String ANY="any";

	static final String ANNOTATION="annotation";
	
	static final String DOCUMENTATION="documentation";
	
}
