/*
 * Holds one string value as a leaf of a parse tree; the value is set once in the constructor and
 * has no setter.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Parser.Impl;

import com.torvevia.datafederator.wrappers.XML.Engine.Parser.SQLOpParseLeaf;

public class SQLOpParseLeafImpl implements SQLOpParseLeaf {

	private String value;
	
	public SQLOpParseLeafImpl(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}

}
