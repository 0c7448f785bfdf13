package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Atomic simple type with its length facets.
 */
public interface XSAtomicType {

	/**
	 * These return boxed Long, so unboxing a null result into a long throws.
	 */
	Long getLength();

	Long getMaxLength();
}
