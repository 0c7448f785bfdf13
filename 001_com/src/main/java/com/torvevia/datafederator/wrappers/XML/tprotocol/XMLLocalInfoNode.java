/*
 * Builds an in-memory element tree for the InfoNode interface. Each node keeps its parent, an
 * upper-cased name, a copy of its attributes with upper-cased names, and a vector of children.
 * Name lookups upper-case their argument, so attribute access ignores case, and toString renders
 * the subtree as indented XML-like text.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.StringEnumeration;

import java.util.Locale;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

class XMLLocalInfoNode implements InfoNode {
	private XMLLocalInfoNode	parent;
	private String				name;
	private AttributesImpl		atts;
	private Vector				elements;

	XMLLocalInfoNode(XMLLocalInfoNode parent, String name, Attributes atts) {
		this.parent = parent;
		this.name = name.toUpperCase(Locale.ENGLISH);
		this.atts = new AttributesImpl();
		int len = atts.getLength();
		for (int i = 0; i < len; ++i) {
			this.atts.addAttribute(
									"",
									atts.getLocalName(i).toUpperCase(Locale.ENGLISH),
									atts.getQName(i).toUpperCase(Locale.ENGLISH),
									atts.getType(i),
									atts.getValue(i));
		}
		this.elements = new Vector();
		if (parent != null) {
			// The node registers itself with its parent during construction, so once its
			// constructor returns it already appears in the parent's enumerations, in creation
			// order.
			parent.elements.addElement(this);
		}
	}

	XMLLocalInfoNode getParent() {
		return this.parent;
	}

	/* InfoNode interface */
	public String getName() {
		return this.name;
	}

	public StringEnumeration getAttributes() {
		return new XMLInfoNodeStringEnumerationImpl(atts);
	}

	public String getAttributeValue(String name) {
		// The lookup uses the qualified name, which was upper-cased when copied, so "id" finds an
		// attribute written as "Id".
		return atts.getValue(name.toUpperCase(Locale.ENGLISH));
	}

	public InfoNodeEnumeration getElements() {
		return new XMLInfoNodeEnumerationImpl(elements, null);
	}

	public InfoNodeEnumeration getElements(String tag) {
		return new XMLInfoNodeEnumerationImpl(elements, tag);
	}

	public String toString() {
		return this.toString(0);
	}

	/**
	 * Each level adds four spaces of indent. For example, root A with attribute x=1 and one
	 * childless child B gives "<A X='1' >\n    <B/>\n</A>\n".
	 */
	String toString(int indent) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < indent; ++i) {
			sb.append(" ");
		}
		sb.append("<" + name);
		int len = atts.getLength();
		if (len > 0) {
			sb.append(" ");
			for (int i = 0; i < len; ++i) {
				sb.append(atts.getLocalName(i) + "=" + "'" + atts.getValue(i) + "' ");
			}
		}
		InfoNodeEnumeration enumeration = this.getElements();
		if (!enumeration.hasMoreElements()) {
			sb.append("/>\n");
		} else {
			sb.append(">\n");
			for (; enumeration.hasMoreElements();) {
				XMLLocalInfoNode child = (XMLLocalInfoNode) enumeration.nextElement();

				sb.append(child.toString(indent + 4));
			}
			for (int i = 0; i < indent; ++i) {
				sb.append(" ");
			}
			sb.append("</" + this.name + ">");
			sb.append("\n");
		}
		return sb.toString();
	}

	public void setAttributeValue(String name, String value) {
		// getIndex returns -1 for an absent name, and AttributesImpl.setValue rejects that index
		// with an exception instead of adding the attribute.
		atts.setValue(atts.getIndex(name.toUpperCase(Locale.ENGLISH)), value);
	}
}
