/*
 * Complex type definition queried for its name, particle, attributes, attribute group, simple or
 * complex content, and derivation by restriction or extension. isMixed and both base-type getters
 * may throw NotSupportedBaseTypeException, which callers must handle.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;

/**
 * Complex type definition: its content particle, attributes and derivation.
 */
public interface XSComplexType extends XSObject {

	String getName();

	boolean isMixed() throws NotSupportedBaseTypeException;

	boolean isRestriction();

	boolean isExtension();

	boolean hasAttributes();

	XSAttribute[] getAttributes();

	XSAttributeGroup getAttributeGroup();

	XSParticle getParticle();

	XSType getExtendedType() throws NotSupportedBaseTypeException;

	XSType getRestrictedType() throws NotSupportedBaseTypeException;

	XSSimpleContentType getSimpleContentType();

	XSComplexContentType getComplexContentType();

	boolean hasSimpleContent();
}
