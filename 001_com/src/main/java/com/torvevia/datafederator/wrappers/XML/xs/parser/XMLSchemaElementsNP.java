/*
 * Supplies unprefixed XML Schema element names. Its final fields hide the base fields of the same
 * names, so the constructor copies each value into the base field through super. Code holding the
 * object as XMLSchemaElements reads the base fields and so sees these values. XMLSCHEMA is static
 * and is reached by class name.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

public class XMLSchemaElementsNP extends XMLSchemaElements
{
	
	/**
	 * Static, so it takes no part in the field copy; callers reach it as
	 * XMLSchemaElementsNP.XMLSCHEMA.
	 */
	public static final String XMLSCHEMA = "schema";
	
	/**
	 * Hides XMLSchemaElements.xmlElement: a reference of the base type reads the base field, which
	 * is null until the constructor below fills it.
	 */
	public final String xmlElement = "element";
	public final String xmlAttribute = "attribute";
	public final String complexType  = "complexType";
	public final String simpleType  = "simpleType";
	public final String complexContent = "complexContent";
	public final String simpleContent  = "simpleContent";
	public final String sequence  = "sequence";
	public final String choice = "choice" ;
	public final String all  = "all" ;
	public final String extension  = "extension" ;
	public final String restriction  = "restriction" ;
	public final String unique  = "unique" ;
	public final String attributeGroup  = "attributeGroup" ;
	public final String group  = "group" ;
	public final String include  = "include" ;
	public final String xsimport  = "import" ;
	public final String list = "list" ;
	public final String union = "union" ;
	public final String length = "length" ;
	public final String minLength =	"minLength" ;
	public final String maxLength = "maxLength" ;
	public final String pattern = "pattern" ;
	public final String enumeration = "enumeration";
	public final String whiteSpace = "whiteSpace" ;
	public final String maxInclusive = "maxInclusive";
	public final String maxExclusive = "maxExclusive";
	public final String minInclusive = "minInclusive";
	public final String minExclusive = "minExclusive";
	public final String totalDigits = "totalDigits";
	public final String fractionDigits = "fractionDigits";
	public final String notation = "notation";
	public final String annotation = "annotation";
	public final String appinfo = "appinfo";
	public final String documentation = "documentation";
	public final String any = "any" ;
	public final String anyAttribute = "anyAttribute" ;
	
	/**
	 * Subclass field initializers run after the base constructor and before this body, so every
	 * this value is set when copied. Through a base-typed reference complexType reads complexType
	 * before and after, while xmlElement goes from null to element.
	 */
	public XMLSchemaElementsNP()
	{
		super.xmlElement = this.xmlElement;
		super.xmlAttribute = this.xmlAttribute;
		super.complexType  = this.complexType;
		super.simpleType  = this.simpleType;
		super.simpleContent = this.simpleContent;
		super.complexContent  = this.complexContent;
		super.sequence = this.sequence;
		super.enumeration = this.enumeration;
		super.restriction = this.restriction;
		super.extension = this.extension;
		super.unique = this.unique;
		super.choice  = this.choice;
		super.all  = this.all;
		super.attributeGroup  = this.attributeGroup;
		super.group  = this.group;
		super.include  = this.include;
		super.xsimport  = this.xsimport;
		super.list = this.list;
		super.union = this.union;
		super.length = this.length;
		super.minLength =	this.minLength;
		super.maxLength = this.maxLength;
		super.pattern = this.pattern;
		super.enumeration = this.enumeration;
		super.whiteSpace = this.whiteSpace;
		super.maxInclusive = this.maxInclusive;
		super.maxExclusive = this.maxExclusive;
		super.minInclusive = this.minInclusive;
		super.minExclusive = this.minExclusive;
		super.totalDigits = this.totalDigits;
		super.fractionDigits = this.fractionDigits;
		super.notation = this.notation;
		super.annotation = this.annotation;
		super.appinfo = this.appinfo;
		super.documentation = this.documentation;
		super.any = this.any;
		// After this last copy, reads of any name through either type agree.
		super.anyAttribute = this.anyAttribute;
	}
	
}
