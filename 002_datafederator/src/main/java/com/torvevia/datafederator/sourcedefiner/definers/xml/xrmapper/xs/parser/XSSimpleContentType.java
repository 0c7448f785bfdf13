package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Simple content of a complex type.
 */
public interface XSSimpleContentType extends XSObject {

	/**
	 * This is the type of the text of a complex type with simple content.
	 */
	XSType getType();
}
