package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Node of a parsed XML schema: a component with its parent, children and text.
 */
public interface XSObject {

	void addChild(XSObject child);

	String getComponentName();

	XSObject getParent();

	void print();

	/**
	 * This appends to the caller's buffer instead of returning a string.
	 */
	void serialize(StringBuffer buffer);

	void setText(String text);
}
