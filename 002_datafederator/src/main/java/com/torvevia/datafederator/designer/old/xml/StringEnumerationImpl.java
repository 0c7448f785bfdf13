package com.torvevia.datafederator.designer.old.xml;

import org.xml.sax.Attributes;

/**
 * An implementation of StringEnumeration for storing the attributes names of a node
 * 
 */
class StringEnumerationImpl implements StringEnumeration {

	private Attributes atts;

	private int i;

	private int length;

	StringEnumerationImpl(Attributes atts) {
		this.atts = atts;
		i = 0;
		// Length is captured once, so attributes added to the node after this enumeration is made
		// are not returned.
		length = atts.getLength();
	}

	/**
	 * @see StringEnumeration#hasMoreElements()
	 */
	public boolean hasMoreElements() {
		if (i < length) {
			return true;
		}
		return false;
	}

	/**
	 * @see StringEnumeration#nextElement()
	 */
	public String nextElement() {
		// The enumeration yields stored local names, which are upper-cased, unlike the names
		// printed by toString.
		return atts.getLocalName(i++);
	}

}
