/*
 * Names of text commands the wrapper connection accepts.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

public class XMLWrapperCommandTable {
	public static final String GETXSD = "getXSD";
}
