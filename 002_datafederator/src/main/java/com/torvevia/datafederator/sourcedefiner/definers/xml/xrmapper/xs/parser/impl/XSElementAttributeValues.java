/*
 * Holds the XML Schema keyword "unbounded" as a package-visible constant.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

public  abstract class XSElementAttributeValues
{
	static String unbound="unbounded";
}
