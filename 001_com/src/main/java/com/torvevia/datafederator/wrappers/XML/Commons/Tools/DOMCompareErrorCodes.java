/*
 * Integer result codes for comparing XML documents: 1 means the documents match, and negative
 * values name the reason they differ.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Tools;

public class DOMCompareErrorCodes {
	public static final int XML_PARSE_EXCEPTION = -1;
	public static final int XML_COMPARE_OK = 1;

	public static final int XML_DIFFERENT_CHILD_NUMBER = -2;

	public static final int XML_DIFFERENT_NODE_NAME = -3;

}
