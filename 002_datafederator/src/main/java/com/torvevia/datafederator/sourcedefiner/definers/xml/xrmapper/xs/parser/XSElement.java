/*
 * Element declaration with its name, type, default and fixed values, reference target and
 * substitution group. It also has abstract, blocked, multiple and nillable flags, and a free
 * operation.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Element declaration of a schema.
 */
public interface XSElement extends XSObject {

	void free();

	String getDefault();

	String getFixed();

	String getName();

	String getRef();

	XSElement getRefElement();

	XSGroup getSubstitutionGroup();

	XSType getType();

	boolean isAbstract();

	boolean isBlockedForSubstitution();

	boolean isMultiple();

	boolean isNillable();

	boolean isRef();

	String getDocumentation();

	boolean isXMLQualified();
}
