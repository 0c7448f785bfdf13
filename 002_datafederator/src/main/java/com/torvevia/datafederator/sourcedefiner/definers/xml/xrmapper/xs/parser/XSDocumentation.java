package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Documentation text of an annotation.
 */
public interface XSDocumentation extends XSObject {

	/**
	 * This is the text held by this documentation node.
	 */
	String getText();
}
