/*
 * Base schema type node that answers type questions from its component name alone and returns
 * fixed defaults for the rest. It is built with no owning schema. isSimple is true only for
 * simpleType, while isBuiltin is true for both simpleType and complexType. getComplexType and
 * getSimpleType just cast this object, so they throw ClassCastException when the runtime class
 * does not implement the requested interface.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexContentType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleContentType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.Map;

public class AbstractXSType extends AbstractXSObject implements XSType {

	AbstractXSType(String typeName, XSObject parent, Map<String,String> attrs) {
		super(typeName, parent, attrs, null);
	}

	/**
	 * Reads the name attribute, which the parser stores with any prefix stripped; null when
	 * absent.
	 */
	public String getName() {
		return atts.get(XSElementAttributes.name);
	}

	public boolean isSimple() {
		if (XMLSchemaComponents.SIMPLE_TYPE.equals(typeName)) {
			return true;
		}
		return false;
	}

	public XSComplexType getComplexType() {
		return (XSComplexType) this;
	}

	public XSSimpleType getSimpleType() {
		return (XSSimpleType) this;

	}

	public boolean isBuiltin() {
		if (XMLSchemaComponents.SIMPLE_TYPE.equals(typeName) || XMLSchemaComponents.COMPLEX_TYPE.equals(typeName)) {
			return true;
		}
		return false;
	}

	public boolean isGlobal() {
		return false;
	}

	public boolean hasSimpleContent() {
		return false;
	}

	public XSSimpleContentType getSimpleContentType() {
		return null;
	}

	public XSComplexContentType getComplexContentType() {
		return null;
	}

	public XSParticle getParticle() {
		return null;
	}

}
