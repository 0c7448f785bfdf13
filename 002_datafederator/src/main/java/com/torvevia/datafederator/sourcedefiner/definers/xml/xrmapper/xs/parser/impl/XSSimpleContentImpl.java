/*
 * Adds nothing to the base schema object; the constructor only forwards its component name,
 * parent, attributes and schema.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

/**
 * This type is used as an intermediate XSObject.
 *
 */
public class XSSimpleContentImpl extends AbstractXSObject {

	XSSimpleContentImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema) {
		super(typeName, parent, attrs, schema);
	}

}
/****** EOF *******/
