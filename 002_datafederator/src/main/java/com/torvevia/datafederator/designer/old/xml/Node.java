/*
 * Builds the parsed XML tree: each node uppercases its element and attribute names and appends
 * itself to its parent's child list when constructed. Attribute lookups uppercase the requested
 * name, so they ignore case. Children are enumerated through InfoNodeEnumerationImpl and attribute
 * names through StringEnumerationImpl, and toString renders the subtree back as indented XML text.
 */
package com.torvevia.datafederator.designer.old.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A node of the XML model
 * 
 */
class Node implements InfoNode {

	/*
	 * Parent
	 */
	private Node parent;

	/*
	 * Name
	 */
	private String name;

	/*
	 * Attributes
	 */
	private AttributesImpl atts;

	/**
	 * Attribute local names in their original case, kept at the same indexes as atts because both
	 * are filled in one loop; toString prints these rather than the uppercased names.
	 */
	private List<String> attsNames;

	/*
	 * Elements
	 */
	private Vector<Node> elements;

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param name
	 * @param atts
	 */
	Node(Node parent, String name, Attributes atts) {
		this.parent = parent;
		this.name = name.toUpperCase();
		// Attributes
		this.atts = new AttributesImpl();
		attsNames = new ArrayList<String>();
		int len = atts.getLength();
		for (int i = 0; i < len; i++) {
			this.atts.addAttribute("", atts.getLocalName(i).toUpperCase(), atts.getQName(i).toUpperCase(), atts
					.getType(i), atts.getValue(i));
			attsNames.add(atts.getLocalName(i));
		}
		// Elements
		elements = new Vector<Node>();
		// Adding to the parent here is what builds the tree: children appear in the order they are
		// constructed, which during parsing is document order.
		if (parent != null) {
			parent.elements.addElement(this);
		}
	}

	/**
	 * @return The parent Node
	 */
	Node getParent() {
		return parent;
	}

	/**
	 * @see InfoNode#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see InfoNode#getAttributes()
	 */
	public StringEnumeration getAttributes() {
		return new StringEnumerationImpl(atts);
	}

	/**
	 * @see InfoNode#getAttributeValue(String)
	 */
	public String getAttributeValue(String name) {
		String v = atts.getValue(name.toUpperCase());
		return v;
	}

	/**
	 * @see InfoNode#getAttributeValueAsBoolean(String)
	 */
	public boolean getAttributeValueAsBoolean(String name) {
		String v = atts.getValue(name.toUpperCase());
		if (v == null) {
			return false;
		}
		// A missing attribute or any other text, such as no or 2, gives false.
		if (v.equalsIgnoreCase("YES") || v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("1")) {
			return true;
		}
		return false;
	}

	/**
	 * @see InfoNode#getAttributeValueAsLong(String)
	 */
	public long getAttributeValueAsLong(String name) {
		String v = atts.getValue(name.toUpperCase());
		if (v == null) {
			return 0;
		}
		// A missing attribute gives 0; otherwise Long.valueOf parses the text, so 42 gives 42 and
		// non-numeric text throws NumberFormatException.
		return Long.valueOf(v).longValue();
	}

	/**
	 * @see InfoNode#setAttributeValue(String, String)
	 */
	public void setAttributeValue(String name, String value) {
		// Only replaces the value of an attribute already on the node, keeping its index, names
		// and type.
		int i = atts.getIndex(name.toUpperCase());
		atts.setAttribute(i, "", atts.getLocalName(i).toUpperCase(), atts.getQName(i).toUpperCase(), atts.getType(i),
				value);
	}

	/**
	 * @see InfoNode#getElements()
	 */
	public InfoNodeEnumeration getElements() {
		return new InfoNodeEnumerationImpl(elements, null);
	}

	/**
	 * @see InfoNode#getElements(String)
	 */
	public InfoNodeEnumeration getElements(String name) {
		return new InfoNodeEnumerationImpl(elements, name);
	}

	/**
	 * @see InfoNode#toString()
	 */
	public String toString() {
		return toString(0);
	}

	/**
	 * @see InfoNode#toString()
	 */
	String toString(int indent) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < indent; i++) {
			sb.append(" ");
		}

		sb.append("<").append(name);
		int len = atts.getLength();
		if (len > 0) {
			sb.append(" ");
			for (int i = 0; i < len; i++) {
				// Each attribute is followed by a space and its value is escaped, so a childless
				// ITEM with id 7 at indent 0 renders as <ITEM id="7" />.
				sb.append(attsNames.get(i)).append("=").append("\"").append(
						XmlStringEncoder.encode(atts.getValue(i))).append("\" ");
			}
		}
		InfoNodeEnumeration enumeration = getElements();
		if (enumeration.hasMoreElements()) {
			sb.append(">\n");
			while (enumeration.hasMoreElements()) {
				Node child = (Node) enumeration.nextElement();
				// Children are indented four spaces deeper than their parent.
				sb.append(child.toString(indent + 4));
			}
			for (int i = 0; i < indent; i++) {
				sb.append(" ");
			}
			sb.append("</").append(name).append(">");
			sb.append("\n");
		}
		else {
			sb.append("/>\n");
		}
		return sb.toString();
	}
}
