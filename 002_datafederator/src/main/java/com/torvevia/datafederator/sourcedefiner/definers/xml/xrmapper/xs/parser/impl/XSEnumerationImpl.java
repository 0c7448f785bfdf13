/*
 * Represents an enumeration node of the schema tree. It adds nothing to its superclass except a
 * package-private constructor, so instances can only be created within this package.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSEnumeration;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

public class XSEnumerationImpl extends AbstractXSObject implements XSEnumeration {

	XSEnumerationImpl(String typeName, XSObject parent,
			Map<String, String> atts, XSSchema schema) {
		super(typeName, parent, atts, schema);
	}

}
