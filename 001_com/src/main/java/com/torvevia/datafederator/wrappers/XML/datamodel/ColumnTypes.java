/*
 * Holds column type names as shared string constants; only "string" is defined.
 */
package com.torvevia.datafederator.wrappers.XML.datamodel;

/**
 * <P>Column type names</P>
 * 
 */
public class ColumnTypes {
	public static final String STRING = "string";
}
