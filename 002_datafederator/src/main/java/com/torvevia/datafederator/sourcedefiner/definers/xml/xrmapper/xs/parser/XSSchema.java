/*
 * Parsed schema exposing its global elements, attributes, attribute groups, groups and builtin
 * types by name, by qualified name, as maps or as arrays. It also gives the target namespace,
 * prefix-to-namespace lookup and default qualification of elements and attributes. A multi-schema
 * manager can be attached, and a local builtin type lookup sits beside the general one.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

import java.util.Map;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.XSQName;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl.XSMultiSchemaManager;

/**
 * Parsed XML schema: its global elements, attributes, groups and types.
 */
public interface XSSchema extends XSObject {

	XSAttributeGroup getAttributeGroup(XSQName qname);

	XSAttributeGroup[] getAttributeGroups();

	XSAttribute[] getAttributes();

	XSType getBuiltinType(String typeName);

	Map<String, XSType> getBuiltinTypeMapByName();

	XSType[] getBuiltinTypes();

	XSElement getElement(String elementName);

	Map<String, XSElement> getElementMapByName();

	XSElement[] getElements();

	XSGroup getGroup(XSQName qname);

	XSGroup[] getGroups();

	String getTargetNamespace();

	boolean hasBuiltinTypes();

	boolean hasElements();

	void init();

	String getNamespaceURI(String prefix);

	void setMultiSchemaManager(XSMultiSchemaManager xmm);

	XSType getLocalBuiltinType(String typeName);

	boolean areElementsDefaultQualified();

	boolean areAttributesDefaultQualified();
}
