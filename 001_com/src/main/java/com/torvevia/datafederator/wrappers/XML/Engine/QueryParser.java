/*
 * Contract that parses a query string into the root OperatorNode.
 */
package com.torvevia.datafederator.wrappers.XML.Engine;

public abstract interface QueryParser {
	public abstract OperatorNode parse(String paramString);
}
