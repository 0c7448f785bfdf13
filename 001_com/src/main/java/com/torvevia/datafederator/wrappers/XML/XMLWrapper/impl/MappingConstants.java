/*
 * Holds a single shared constant, a maximum string size of 255.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

public abstract class MappingConstants {
	
	public static final int MAXSIZESTRING = 255;
}
