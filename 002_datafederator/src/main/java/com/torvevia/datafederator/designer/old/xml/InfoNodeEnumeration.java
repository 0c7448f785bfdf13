package com.torvevia.datafederator.designer.old.xml;

/**
 * An enumeration over InfoNode elements, like Enumeration in Java
 * 
 */
public interface InfoNodeEnumeration {

	/**
	 * 
	 * @return true if has more values
	 */
	boolean hasMoreElements();

	/**
	 * 
	 * @return the next InfoNode
	 */
	InfoNode nextElement();

}
