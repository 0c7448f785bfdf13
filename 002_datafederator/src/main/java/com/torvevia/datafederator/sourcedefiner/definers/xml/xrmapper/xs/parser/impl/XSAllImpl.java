/*
 * Tree node for an all compositor; it adds no behaviour, so its child lookups and occurrence
 * parsing come from AbstractModelGroup.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

public class XSAllImpl extends AbstractModelGroup {

	XSAllImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema) {
		super(typeName, parent, attrs, schema);

	}

}
