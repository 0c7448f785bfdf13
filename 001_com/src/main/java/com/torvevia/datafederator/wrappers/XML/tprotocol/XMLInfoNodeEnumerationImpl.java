/*
 * Enumerates the child nodes held in a vector: all of them, or only those whose name equals the
 * given tag. A match found by hasMoreElements is cached in n, so nextElement returns it without
 * advancing past another node.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

class XMLInfoNodeEnumerationImpl implements InfoNodeEnumeration {
	private Enumeration		localEnum;
	private String			tag;
	private XMLLocalInfoNode	n;

	XMLInfoNodeEnumerationImpl(Vector nodes, String tag) {
		this.localEnum = nodes.elements();
		this.tag = tag;
		n = null;
	}

	public boolean hasMoreElements() {
		if (tag == null) {
			return localEnum.hasMoreElements();
		}
		// The loop stops as soon as a match is cached, so repeated hasMoreElements calls do not
		// skip nodes.
		while (localEnum.hasMoreElements() && n == null) {
			n = (XMLLocalInfoNode) localEnum.nextElement();
			// Node names are upper-cased, so only an upper-case tag can match.
			if (!n.getName().equals(tag)) {
				n = null;
			}
		}
		return n != null;
	}

	public InfoNode nextElement() {
		if (tag == null) {
			return (XMLLocalInfoNode) localEnum.nextElement();
		}
		if (n == null) {
			boolean hasMore = hasMoreElements();
			if (!hasMore) {
				throw new NoSuchElementException();
			}
		}
		XMLLocalInfoNode nn = n;
		n = null;
		return nn;
	}
}
