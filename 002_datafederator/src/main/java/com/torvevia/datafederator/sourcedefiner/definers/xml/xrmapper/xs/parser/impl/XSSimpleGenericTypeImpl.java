/*
 * Represents a built-in simple type known only by its name, with no schema or content object; it
 * always reports itself simple and global and returns no complex or simple type object.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;

/**
 * This type is a special case of {@link XSType} respecting Built-in XSs.
 *
 */
public class XSSimpleGenericTypeImpl extends AbstractXSType {

	XSSimpleGenericTypeImpl(String typeName) {
		super(typeName, null, null);
	}

	@Override
	public boolean isSimple() {
		return true;
	}

	@Override
	public XSComplexType getComplexType() {
		return null;
	}

	@Override
	public XSSimpleType getSimpleType() {
		return null;
	}

	@Override
	public boolean isGlobal() {
		return true;
	}

}

/****** EOF *******/
