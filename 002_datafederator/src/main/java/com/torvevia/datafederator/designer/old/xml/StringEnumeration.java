package com.torvevia.datafederator.designer.old.xml;

/**
 * An enumeration over strings
 * 
 */
public interface StringEnumeration {

	/**
	 * 
	 * @return true if has more values
	 */
	boolean hasMoreElements();

	/**
	 * 
	 * @return the value as String
	 */
	String nextElement();

}
