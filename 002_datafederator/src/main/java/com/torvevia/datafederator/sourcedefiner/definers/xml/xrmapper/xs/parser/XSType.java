package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Type of an element or attribute: builtin, simple or complex.
 */
public interface XSType {

	String getName();

	boolean isSimple();

	boolean isBuiltin();

	boolean isGlobal();

	/**
	 * Unlike XSComplexType, none of these methods declares NotSupportedBaseTypeException.
	 */
	XSComplexType getComplexType();

	XSSimpleType getSimpleType();

	boolean hasSimpleContent();

	XSSimpleContentType getSimpleContentType();

	XSComplexContentType getComplexContentType();

	XSParticle getParticle();
}
