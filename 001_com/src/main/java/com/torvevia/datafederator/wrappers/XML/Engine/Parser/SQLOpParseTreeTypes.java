/*
 * String constants naming the kinds of parse tree node, for use as an SQLOpParseTree type; types
 * are compared as strings, so the exact spelling matters.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Parser;

/**
 * Contains the types of an SQLOpParseTree node
 *
 */
public class SQLOpParseTreeTypes {
	
	public static final String QUERYTYPE = "query";
	public static final String SELECTTYPE = "select";
	public static final String FROMTYPE = "from";
	public static final String WHERETYPE = "where";
	public static final String EXPRESSIONTYPE = "expr";
	public static final String VARIABLETYPE = "variable";
	public static final String EQUALITYTYPE = "equalitytype";

}
