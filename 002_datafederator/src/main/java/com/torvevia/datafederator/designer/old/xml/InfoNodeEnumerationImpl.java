/*
 * Walks a node's child list in order, returning every child when no tag is given and otherwise
 * only children whose name matches the tag, ignoring case. The filtered path keeps one matching
 * node read ahead in n: hasMoreElements fills it, and nextElement hands it out and clears it.
 */
package com.torvevia.datafederator.designer.old.xml;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An implementation of InfoNodeEnumeration over the child nodes of a Node, optionally filtered by tag name
 * 
 */
class InfoNodeEnumerationImpl implements InfoNodeEnumeration {

	private Enumeration<Node> enumm;

	private String tag;

	/**
	 * Read-ahead matching node not yet returned; null when nothing is buffered.
	 */
	private Node n;

	InfoNodeEnumerationImpl(Vector<Node> nodes, String tag) {
		enumm = nodes.elements();
		this.tag = tag;
		n = null;
	}

	/**
	 * @see InfoNodeEnumeration#hasMoreElements()
	 */
	public boolean hasMoreElements() {
		if (tag == null) {
			return enumm.hasMoreElements();
		}
		while (enumm.hasMoreElements() && n == null) {
			n = enumm.nextElement();
			if (!n.getName().equalsIgnoreCase(tag)) {
				n = null;
			}
		}
		if (n != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see InfoNodeEnumeration#nextElement()
	 */
	public InfoNode nextElement() {
		if (tag == null) {
			return enumm.nextElement();
		}
		if (n == null) {
			boolean hasMore = hasMoreElements();
			if (!hasMore) {
				throw new NoSuchElementException();
			}
		}
		Node nn = n;
		n = null;
		return nn;
	}
}
