/*
 * Supplies XML Schema element names spelled with the xsd: prefix. It declares no instance fields,
 * so each assignment writes the inherited base field directly and nothing is hidden or copied.
 * XMLSCHEMA is static and holds the prefixed root element name.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

public class XMLSchemaElementsXSD extends XMLSchemaElements
{
		
	public static final String XMLSCHEMA = "xsd:schema";
	
	public XMLSchemaElementsXSD()
	{
		// Each local final has the same name as an inherited field and shadows it, so the field is
		// reached only as this.name; a bare name refers to the local.
		final String xmlElement = "xsd:element";
		// xmlElement is the one base field with no default, so this assignment is what turns it
		// from null into xsd:element.
		this.xmlElement = xmlElement;
		final String xmlAttribute = "xsd:attribute";
		this.xmlAttribute = xmlAttribute;
		final String complexType  = "xsd:complexType";
		this.complexType  = complexType;
		final String simpleType  = "xsd:simpleType";
		this.simpleType  = simpleType;
		final String complexContent = "xsd:complexContent";
		this.complexContent = complexContent;
		final String simpleContent  = "xsd:simpleContent";
		this.simpleContent  = simpleContent;
		final String sequence  = "xsd:sequence";
		this.sequence  = sequence;
		final String enumeration = "xsd:enumeration";
		this.enumeration  = enumeration;
		final String restriction  = "xsd:restriction";
		this.restriction  = restriction;
		final String extension  = "xsd:extension";
		this.extension  = extension;
		final String unique  = "xsd:unique";
		this.unique  = unique;
		final String choice = "xsd:choice";
		this.choice  =  choice;
		final String all  = "xsd:all";
		this.all  = all;
		final String attributeGroup  = "xsd:attributeGroup";
		this.attributeGroup  = attributeGroup;
		final String group   = "xsd:group";
		this.group   =  group;
		final String include  = "xsd:include";
		this.include  = include;
		final String xsimport  = "xsd:import";
		this.xsimport  = xsimport;
		final String list = "xsd:list" ;
		this.list  = list;
		final String union = "xsd:union";
		this.union  = union;
		final String length = "xsd:length";
		this.length  = length;
		final String minLength =	"xsd:minLength";
		this.minLength   = minLength;
		final String maxLength = "xsd:maxLength";
		this.maxLength  = maxLength;
		final String pattern = "xsd:pattern";
		this.pattern  = pattern;
		// Assigns enumeration a second time with the value it already received above, so the
		// result is unchanged.
		this.enumeration = "xsd:enumeration";
		final String whiteSpace = "xsd:whiteSpace";
		this.whiteSpace = whiteSpace;
		final String maxInclusive = "xsd:maxInclusive";
		this.maxInclusive = maxInclusive;
		final String maxExclusive = "xsd:maxExclusive";
		this.maxExclusive = maxExclusive;
		final String minInclusive = "xsd:minInclusive";
		this.minInclusive = minInclusive;
		final String minExclusive = "xsd:minExclusive";
		this.minExclusive = minExclusive;
		final String totalDigits = "xsd:totalDigits";
		this.totalDigits = totalDigits;
		final String fractionDigits = "xsd:fractionDigits";
		this.fractionDigits = fractionDigits;
		final String notation = "xsd:notation";
		this.notation = notation;
		final String annotation = "xsd:annotation";
		this.annotation = annotation;
		final String appinfo = "xsd:appinfo";
		this.appinfo = appinfo;
		final String documentation = "xsd:documentation";
		this.documentation = documentation;
		final String any = "xsd:any";
		this.any = any;
		final String anyAttribute = "xsd:anyAttribute";
		// After this every base field holds an xsd: name.
		this.anyAttribute = anyAttribute;
	}

}
