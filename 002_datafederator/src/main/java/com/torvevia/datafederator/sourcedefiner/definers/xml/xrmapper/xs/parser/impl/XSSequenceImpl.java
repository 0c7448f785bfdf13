/*
 * Represents a sequence model group and adds nothing to the base model group; the constructor
 * passes its arguments straight through.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

/**
 * This type respects XML Schema sequence definition.
 *
 */
public class XSSequenceImpl extends AbstractModelGroup {

	XSSequenceImpl(String typeName, XSObject current, Map<String, String> attrs, XSSchema schema) {
		super(typeName, current, attrs, schema);
	}

}
/****** EOF *******/
