package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

/**
 * Class containing constants strings
 *
 */
public class XMLNodeConstants {
	/**
	 * Default type for all xmlNode created  when mapping of attributes
	 */
	static final String DEFAULT_XMLNODE_TYPE = "string"; //$NON-NLS-1$
	
}
