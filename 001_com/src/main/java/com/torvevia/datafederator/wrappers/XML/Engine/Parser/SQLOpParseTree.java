package com.torvevia.datafederator.wrappers.XML.Engine.Parser;

import java.util.List;

/**
 * Represents an intermediate parse tree for an SQL Query.
 *
 */
public interface SQLOpParseTree extends SQLOpParseNode {

	/**
	 * Used to append a leaf/tree to the array of children
	 * @param pt the node to append
	 */
	public void addChild (SQLOpParseNode pt);
	
	/**
	 * Returns the type information for this tree (query, select)
	 */
	public String getType();
	
	/**
	 * Returns the children of this node
	 */
	public List getChildren();
	
}
