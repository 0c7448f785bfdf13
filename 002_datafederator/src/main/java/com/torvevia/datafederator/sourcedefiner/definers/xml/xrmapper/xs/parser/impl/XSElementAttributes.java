/*
 * Package-visible names of XML Schema attributes, used as keys into each parsed node's attribute
 * map and for DOM attribute reads.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

public abstract class XSElementAttributes
{
	static String name="name";
	static String nillable="nillable";
	static String maxOccurs="maxOccurs";
	static String minOccurs="minOccurs";
	static String ref="ref";
	static String type="type";
	static String mixed="mixed";
}
