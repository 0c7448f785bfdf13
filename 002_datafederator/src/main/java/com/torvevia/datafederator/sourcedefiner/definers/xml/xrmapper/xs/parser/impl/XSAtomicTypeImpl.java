/*
 * Stores the given attribute map, yet both length getters return null whatever it holds, so no
 * length facet is reported.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAtomicType;

import java.util.Map;

public class XSAtomicTypeImpl implements XSAtomicType{
	
	private Map atts;

	XSAtomicTypeImpl(Map atts) {
		this.atts=atts;
		
	}

	public Long getLength() {
		return null;
	}

	public Long getMaxLength() {
		return null;
	}

}
