/*
 * Holds a named constant for a missing result value, which is null.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

public class Constants {
	public static final String NULLRESULT = null;
}
