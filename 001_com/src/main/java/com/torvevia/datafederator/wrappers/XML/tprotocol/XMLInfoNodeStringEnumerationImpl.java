/*
 * Walks the local names of a SAX attribute list in index order. The length is taken once at
 * construction, so attributes added later are not enumerated.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.StringEnumeration;

import org.xml.sax.Attributes;

class XMLInfoNodeStringEnumerationImpl implements StringEnumeration {
	private Attributes	atts;
	private int			i;
	private int			length;

	XMLInfoNodeStringEnumerationImpl(Attributes atts) {
		this.atts = atts;
		i = 0;
		length = atts.getLength();
	}

	public boolean hasMoreElements() {
		return i < length;
	}

	public String nextElement() {
		return atts.getLocalName(i++);
	}
}
