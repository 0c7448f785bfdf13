/*
 * Holds a documentation node whose text is kept in the inherited text field. getText returns it,
 * and XSAttributeImpl.getDocumentation reads it from an attribute's first annotation.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSDocumentation;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

public class XSDocumentationImpl extends AbstractXSObject implements XSDocumentation
{
	XSDocumentationImpl(String typeName, XSObject current, Map<String, String> attrs, XSSchema schema)
    {
        super(typeName, current, attrs, schema);
    }

	public String getText()
	{
		return text;
	}

}
