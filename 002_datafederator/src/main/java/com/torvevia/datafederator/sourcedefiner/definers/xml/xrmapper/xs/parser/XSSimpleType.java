package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;

/**
 * Simple type definition: an atomic restriction, a union or a list.
 */
public interface XSSimpleType extends XSObject {

	String getName();

	boolean isRestriction();

	/**
	 * Only this getter declares the base type exception. The union, list and atomic getters do
	 * not.
	 */
	XSType getRestrictedType() throws NotSupportedBaseTypeException;

	/**
	 * Use isAtomic, isUnion and isList to choose which of the three getters below applies.
	 */
	boolean isAtomic();

	boolean isUnion();

	boolean isList();

	XSUnionType getUnionType();

	XSListType getListType();

	XSAtomicType getAtomicType();
}
