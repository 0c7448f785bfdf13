package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Named group of attribute declarations.
 */
public interface XSAttributeGroup extends XSObject {

	/**
	 * XSComplexType.getAttributeGroup and XSSchema.getAttributeGroup refer to groups of this type.
	 */
	XSAttribute[] getAttributes();

	String getName();
}
