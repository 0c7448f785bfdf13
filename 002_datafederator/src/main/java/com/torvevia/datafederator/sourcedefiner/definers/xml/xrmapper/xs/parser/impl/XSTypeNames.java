package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

/**
 * This is a constant class.
 */
public abstract class XSTypeNames {
	/**
	 * Represents the [type] key string value for type definition objects.
	 */
	static String type = "type";
}
/****** EOF *******/
