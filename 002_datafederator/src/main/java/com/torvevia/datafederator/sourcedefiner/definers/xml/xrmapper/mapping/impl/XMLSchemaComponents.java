/*
 * Holds string constants for XML Schema processing: the local names of schema components such as
 * element, complexType, sequence and restriction, plus two schema-location attribute names from
 * the instance namespace.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

public class XMLSchemaComponents {
    /**
     * Only these two values carry the xsi prefix; every other constant is an unprefixed local
     * name, so it equals only a name written without a prefix.
     */
    public static final String NAMESPACESCHEMALOCATION="xsi:schemaLocation";
    public static final String NONAMESPACESCHEMALOCATION="xsi:noNamespaceSchemaLocation";
    
    public static final String XMLSCHEMA = "schema";
    public static final String XMLELEMENT="element";
    public static final String XMLATTRIBUTE="attribute";
    public static final String COMPLEXTYPE = "complexType";
    public static final String SIMPLETYPE ="simpleType";
    public static final String SIMPLECONTENT ="simpleContent";
    public static final String COMPLEXCONTENT="complexContent";
    public static final String SEQUENCE ="sequence";
    public static final String CHOICE = "choice";
    public static final String ALL = "all";
    public static final String GROUP = "group";
    public static final String MODELGROUP = "modelGroup";
    public static final String PARTICLE = "particle";
    public static final String RESTRICTION = "restriction";
    public static final String EXTENSION = "extension";
    public static final String UNIQUE = "unique";
    public static final String ATTRIBUTEGROUP = "attributeGroup";
    
    /**
     * An enumeration is a facet inside a simple type restriction, not a structural component.
     */
    public static final String ENUMERATION = "enumeration";
    
    /*
     * an xs:schema element can have the following child elements:
xs:attribute, xs:attributeGroup, xs:complexType, xs:element, xs:group, xs:notation, xs:simpleType

     */
    
    public static final String INCLUDE="include";
    public static final String XSIMPORT = "import";
    

}
