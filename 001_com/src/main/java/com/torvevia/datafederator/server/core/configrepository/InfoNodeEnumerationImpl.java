package com.torvevia.datafederator.server.core.configrepository;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumeration of information nodes.
 */
class InfoNodeEnumerationImpl
	implements InfoNodeEnumeration {
	
	private Enumeration elements;
	private String tag;
	/**
	 * Holds a matching node read ahead by hasMoreElements, so repeated calls do not skip elements.
	 * It is unused when tag is null.
	 */
	private Node nextNode;
	
	/**
	 * Creates an enumeration of elements contained in the vector nodes and
	 * having the tag = tag. If <code>tag</code> is <code>null</code>
	 * then returns all elements. Vector nodes can not contain null elements.
	 * @param nodes Vector containing the elements
	 * @param tag The name of selected element tags, or <code>null</code> 
	 *            for any element.
	 */
	InfoNodeEnumerationImpl (Vector nodes, String tag) {
		elements = nodes.elements ();
		this.tag = tag;
		nextNode = null;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration#hasMoreElements()
	 */
	public boolean hasMoreElements() {
		if (tag == null)
			return elements.hasMoreElements ();
		
		// Non-matching nodes are consumed from the underlying enumeration and never returned.
		while (elements.hasMoreElements () && nextNode == null) {
			nextNode = (Node) elements.nextElement ();
			// Node names are upper-cased, and equals is case-sensitive, so only an upper-case tag
			// can match.
			if (! nextNode.getName ().equals (tag)) nextNode = null;
		} 
		return nextNode != null;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration#nextElement()
	 */
	public InfoNode nextElement() {
		if (tag == null)
			return (Node) elements.nextElement ();
		// Allows nextElement without a prior hasMoreElements by doing the look-ahead here.
		if (nextNode == null) {
			boolean hasMore = hasMoreElements ();
			if (! hasMore) throw new NoSuchElementException ();
		}
		Node node = nextNode;
		// Cleared so the next hasMoreElements advances past the node just returned.
		nextNode = null;
		return node;
	}
}
