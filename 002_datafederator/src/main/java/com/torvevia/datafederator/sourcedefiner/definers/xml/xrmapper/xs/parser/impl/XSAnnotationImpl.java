/*
 * Annotation node of the schema tree; the parser creates one per annotation element, and
 * documentation nodes nest under it through the child map and text handling inherited from
 * AbstractXSObject.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAnnotation;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

public class XSAnnotationImpl extends AbstractXSObject implements  XSAnnotation  {

	XSAnnotationImpl(String typeName, XSObject current, Map<String, String> attrs, XSSchema schema) {
		super(typeName, current, attrs, schema);
		
		
	}

}
