/*
 * Parses a small inline XSD and reads components back: a global attribute's documentation,
 * attributes of complex types derived by extension and restriction, and the base of a
 * simple-content restriction. Each test parses afresh, so no parsed state carries over between
 * tests.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** Schema components read back from a small parsed XSD. */
class XSSchemaParserTest {

    /**
     * Ext and Res each declare attribute a and pull in x through group ag, so each should report
     * two attributes. Sc restricts xs:string.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:attribute name='g'><xs:annotation><xs:documentation>Doc</xs:documentation>"
            + "</xs:annotation></xs:attribute>"
            + "<xs:attributeGroup name='ag'><xs:attribute name='x'/></xs:attributeGroup>"
            + "<xs:complexType name='Ext'><xs:complexContent><xs:extension base='xs:anyType'>"
            + "<xs:attribute name='a'/><xs:attributeGroup ref='ag'/></xs:extension></xs:complexContent></xs:complexType>"
            + "<xs:complexType name='Res'><xs:complexContent><xs:restriction base='xs:anyType'>"
            + "<xs:attribute name='a'/><xs:attributeGroup ref='ag'/></xs:restriction></xs:complexContent></xs:complexType>"
            + "<xs:complexType name='Sc'><xs:simpleContent><xs:restriction base='xs:string'/>"
            + "</xs:simpleContent></xs:complexType></xs:schema>";

    private static XSSchema parse() throws Exception {
        // Parser init runs before parse and schema init after it. The tests read components only
        // after both steps.
        GenericSchemaParser parser = new GenericSchemaParser(0, null);
        parser.init();
        XSSchema schema = parser.parse(new InputSource(new StringReader(XSD)));
        schema.init();
        return schema;
    }

    @Test
    void attributeDocumentationIsReadFromItsAnnotation() throws Exception {
        // g is the only top-level attribute, so index 0 is g and its text comes from its
        // annotation.
        assertEquals("Doc", parse().getAttributes()[0].getDocumentation());
    }

    @Test
    void derivedAttributesDoNotGrowOnRepeatedCalls() throws Exception {
        XSSchema schema = parse();
        for (String name : new String[] {"Ext", "Res"}) {
            XSComplexType type = schema.getBuiltinType(name).getComplexType();
            // The first call builds the derived list. The assertion then checks that a second call
            // returns the same two attributes, a and x, and not a list grown by re-adding them.
            type.getAttributes();
            assertEquals(2, type.getAttributes().length, name);
        }
    }

    @Test
    void simpleContentRestrictionGivesItsBaseType() throws Exception {
        XSComplexType type = parse().getBuiltinType("Sc").getComplexType();
        assertTrue(type.getRestrictedType().isSimple());
        // Has no assertion. The test fails only if collecting attributes for a simple-content
        // restriction throws.
        type.getAttributes();
    }
}
