/*
 * Node type for a parsed document. It adds nothing to AbstractXSObject beyond implementing
 * XSDocument, so children, attributes and schema handling are all inherited, and the constructor
 * only forwards its arguments.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSDocument;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

public class XSDocumentImpl extends AbstractXSObject implements XSDocument
{

	XSDocumentImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema)
	{
		super(typeName, parent, attrs, schema);
	}
	
}
