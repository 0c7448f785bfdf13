package com.torvevia.datafederator.server.core.configrepository;

import com.torvevia.datafederator.spi.wrapper.StringEnumeration;

import org.xml.sax.Attributes;

/**
 * Enumeration of String = attribute names
 */
class StringEnumerationImpl
	implements StringEnumeration {
	
	private Attributes atts;
	private int i, length;
	
	/**
	 * Creates an enumeration of the names of the attributes contained in atts.
	 * @param atts The attributes to enumerate.
	 */
	StringEnumerationImpl (Attributes atts) {
		this.atts = atts;
		i = 0;
		// The length is fixed here, so attributes added later are not enumerated.
		length = atts.getLength ();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.StringEnumeration#hasMoreElements()
	 */
	public boolean hasMoreElements() {
		return i < length;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.StringEnumeration#nextElement()
	 */
	public String nextElement() {
		// There is no bounds check; past the end the result is whatever atts.getLocalName returns
		// for that index.
		return atts.getLocalName (i++);
	}
	
}
