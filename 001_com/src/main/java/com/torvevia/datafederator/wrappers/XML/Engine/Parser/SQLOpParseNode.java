package com.torvevia.datafederator.wrappers.XML.Engine.Parser;

/**
 * Represents a node in a SQLOpParseTree
 *
 */
public interface SQLOpParseNode {
	
}
