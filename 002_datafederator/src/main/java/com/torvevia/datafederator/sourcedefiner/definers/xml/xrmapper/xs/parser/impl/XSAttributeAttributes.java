/*
 * Bare attribute names, without prefix, for attribute declarations.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

public abstract class XSAttributeAttributes {


	static String name="name";
	
	static String ref="ref";
	
	static String type="type";
	

}
