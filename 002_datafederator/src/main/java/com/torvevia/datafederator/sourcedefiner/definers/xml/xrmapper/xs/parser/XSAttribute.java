/*
 * Read-only view of an attribute declaration: name, type, optional flag, default and fixed values,
 * reference and qualification.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Attribute declaration of a schema.
 */
public interface XSAttribute extends XSObject {

	String getName();

	XSType getType();

	boolean isOptional();

	boolean isGlobal();

	String getDefault();

	String getFixed();

	String getArrayType();

	String getRef();

	boolean isRef();

	String getDocumentation();

	boolean isXMLQualified();
}
