/*
 * Holds attribute names of schema components as shared string constants.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

public class XSElementAttributes
{
	public static final String NAME = "name";
	public static final String REF = "ref";

	public static final String CONTENT = "content";
	public static final String MIXED = "mixed";
}
