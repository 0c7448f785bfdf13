/*
 * Represents a choice compositor node; all behaviour, including the occurrence bounds read by
 * XSComplexTypeImpl, is inherited, and the constructor only forwards its arguments.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

public class XSChoiceImpl extends AbstractModelGroup
{
	XSChoiceImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema)
	{
		super(typeName, parent, attrs, schema);
	}
}
