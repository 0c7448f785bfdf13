/*
 * Holds unprefixed XML Schema component names, plus two xsi schema-location attribute names that
 * keep their prefix. FakeParser compares raw element names against a subset of these, so a
 * prefixed element name never matches them.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

public class XMLSchemaComponents
{

	/**
	 * Spelled with the xsi prefix, so comparing against them succeeds only where a document uses
	 * exactly that prefix.
	 */
	public static final String NAMESPACESCHEMALOCATION = "xsi:schemaLocation"; //note non-XS namespace
	public static final String NONAMESPACESCHEMALOCATION= "xsi:noNamespaceSchemaLocation";//note non-XS namespace

	public static final String XMLSCHEMA = "schema";

	public static final String XMLELEMENT = "element";
	public static final String XMLATTRIBUTE= "attribute";
	public static final String COMPLEXTYPE = "complexType";
	public static final String SIMPLETYPE = "simpleType";

	public static final String SIMPLECONTENT = "simpleContent";
	public static final String COMPLEXCONTENT = "complexContent";

	public static final String SEQUENCE = "sequence";
	public static final String CHOICE = "choice";
	public static final String ALL = "all";

	public static final String GROUP = "group";
	public static final String MODELGROUP = "modelGroup";
	public static final String PARTICLE = "particle";


	public static final String RESTRICTION = "restriction";
	public static final String EXTENSION = "extension";
	public static final String UNIQUE = "unique";


	public static final String ATTRIBUTEGROUP= "attributeGroup";
	public static final String ENUMERATION = "enumeration";

	public static final String INCLUDE = "include";
	public static final String XSIMPORT = "import";

}
