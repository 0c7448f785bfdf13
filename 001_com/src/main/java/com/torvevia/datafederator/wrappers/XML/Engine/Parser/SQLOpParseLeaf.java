package com.torvevia.datafederator.wrappers.XML.Engine.Parser;

/**
 * A leaf node in an SQLOpParseTree, holding a single value.
 *
 */
public interface SQLOpParseLeaf extends SQLOpParseNode {
	
	/**
	 * Returns the text the leaf was built with, unchanged.
	 */
	public String getValue();
	
}
