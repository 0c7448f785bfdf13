/*
 * Holds string constants for XML Schema attribute names: name, ref, content and mixed.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

public class XSElementAttributes
{
	public final static String NAME = "name";
	public final static String REF = "ref";
	public final static String CONTENT = "content";
	public final static String MIXED = "mixed";
}
