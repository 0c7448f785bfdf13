/*
 * Supplies XML Schema element names spelled with the xs: prefix. It declares final fields that
 * hide the base fields and copies each into the base in its constructor. Code holding an
 * XMLSchemaElements reference therefore reads xs: names such as xs:sequence. A document that binds
 * the schema namespace to another prefix has element names that differ from these literal strings.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

/**
 * XML Schema element names using the xs: prefix
 **/
public class XMLSchemaElementsXS extends XMLSchemaElements
{
	/**
	 * Static and outside the copy; it holds the root element name with the same prefix.
	 */
	public static final String XMLSCHEMA = "xs:schema";
	
	/**
	 * Hides the base field of the same name; base-typed readers see this value only through the
	 * constructor copy.
	 */
	public final String xmlElement = "xs:element";
	public final String xmlAttribute = "xs:attribute";
	public final String complexType  = "xs:complexType";
	public final String simpleType  = "xs:simpleType";
	public final String complexContent = "xs:complexContent";
	public final String simpleContent  = "xs:simpleContent";
	public final String sequence  = "xs:sequence";
	public final String choice = "xs:choice" ;
	public final String all  = "xs:all" ;
	public final String extension  = "xs:extension" ;
	public final String restriction  = "xs:restriction" ;
	public final String unique  = "xs:unique" ;
	public final String attributeGroup  = "xs:attributeGroup" ;
	public final String group  = "xs:group" ;
	public final String include  = "xs:include" ;
	public final String xsimport  = "xs:import" ;
	public final String list = "xs:list" ;
	public final String union = "xs:union" ;
	public final String length = "xs:length" ;
	public final String minLength =	"xs:minLength" ;
	public final String maxLength = "xs:maxLength" ;
	public final String pattern = "xs:pattern" ;
	public final String enumeration = "xs:enumeration";
	public final String whiteSpace = "xs:whiteSpace" ;
	public final String maxInclusive = "xs:maxInclusive";
	public final String maxExclusive = "xs:maxExclusive";
	public final String minInclusive = "xs:minInclusive";
	public final String minExclusive = "xs:minExclusive";
	public final String totalDigits = "xs:totalDigits";
	public final String fractionDigits = "xs:fractionDigits";
	public final String notation = "xs:notation";
	public final String annotation = "xs:annotation";
	public final String appinfo = "xs:appinfo";
	public final String documentation = "xs:documentation";
	public final String any = "xs:any" ;
	public final String anyAttribute = "xs:anyAttribute" ;
	
	/**
	 * Runs after the field initializers above, so each this value is set. Through a base-typed
	 * reference sequence reads sequence before the copy and xs:sequence after it, and xmlElement
	 * goes from null to xs:element.
	 */
	public XMLSchemaElementsXS()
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
		// From here on the instance answers with xs: names whether read through this class or
		// through XMLSchemaElements.
		super.anyAttribute = this.anyAttribute;
	}
	
	
}
