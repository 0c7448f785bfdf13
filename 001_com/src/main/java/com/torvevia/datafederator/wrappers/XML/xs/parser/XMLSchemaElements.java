/*
 * Base for sets of XML Schema element names under one prefix. The names are instance fields, so a
 * caller holding this type reads whichever spelling the chosen subclass put there. The fields
 * start with unprefixed names, and each subclass constructor overwrites them with its own.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

public abstract class XMLSchemaElements
{
	/**
	 * Static and spelled with xsi whichever subclass is used.
	 */
	public static final String NAMESPACESCHEMALOCATION = "xsi:schemaLocation"; //note non-XS namespace
	public static final String NONAMESPACESCHEMALOCATION= "xsi:noNamespaceSchemaLocation";//note non-XS namespace

	/**
	 * The only field with no default, so it stays null until a subclass constructor assigns it.
	 */
	public String xmlElement;
	/**
	 * Unprefixed defaults; each of the three subclasses reassigns every one of these fields.
	 */
	public String xmlAttribute = "attribute";
	public String complexType  = "complexType";
	public String simpleType  = "simpleType";
	public String complexContent = "complexContent";
	public String simpleContent  = "simpleContent";
	public String sequence  = "sequence";
	public String choice = "choice" ;
	public String all  = "all" ;
	public String extension  = "extension" ;
	public String restriction  = "restriction" ;
	public String unique  = "unique" ;
	public String attributeGroup  = "attributeGroup" ;
	public String group  = "group" ;
	public String include  = "include" ;
	public String xsimport  = "import" ;
	public String list = "list" ;
	public String union = "union" ;
	public String length = "length" ;
	public String minLength = "minLength" ;
	public String maxLength = "maxLength" ;
	public String pattern = "pattern" ;
	public String enumeration = "enumeration";
	public String whiteSpace = "whiteSpace" ;
	public String maxInclusive = "maxInclusive";
	public String maxExclusive = "maxExclusive";
	public String minInclusive = "minInclusive";
	public String minExclusive = "minExclusive";
	public String totalDigits = "totalDigits";
	public String fractionDigits = "fractionDigits";
	public String notation = "notation";
	public String annotation = "annotation";
	public String appinfo = "appinfo";
	public String documentation = "documentation";
	public String any = "any" ;
	public String anyAttribute = "anyAttribute" ;

}
