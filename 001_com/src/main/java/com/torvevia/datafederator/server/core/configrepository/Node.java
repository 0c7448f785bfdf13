package com.torvevia.datafederator.server.core.configrepository;

import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.StringEnumeration;

import java.util.Locale;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Node in an XML document.
 */
class Node 
	implements InfoNode {

	private Node parent;
	private String name;
	private AttributesImpl atts;
	private Vector elements;
	
	/**
	 * Creates a node for an XML document.
	 * @param parent The node of which this node is an element.
	 * @param name The name of XML document tag corresponding to the node.
	 * @param atts The attributes of the node.
	 */
	Node (Node parent, String name, Attributes atts) {
		this.parent = parent;
		// Upper-casing with Locale.ENGLISH makes names independent of the default locale; with a
		// Turkish locale, for example, "i" would not become "I". Lookups elsewhere upper-case the
		// same way.
		this.name = name.toUpperCase (Locale.ENGLISH);
		
		// Copy the attributes with upper-cased names
		this.atts = new AttributesImpl ();
		int len = atts.getLength ();
		for (int i=0; i < len; i++) {
			// Local and qualified names are upper-cased, values keep their case, and the namespace
			// URI is stored empty.
			this.atts.addAttribute ("", atts.getLocalName (i).toUpperCase (Locale.ENGLISH),
									atts.getQName (i).toUpperCase (Locale.ENGLISH),
									atts.getType (i), atts.getValue (i));
		}
		
		elements = new Vector ();
		// Creating a node links it into its parent's element list. XMLParser builds the tree
		// through this side effect alone.
		if (parent != null) parent.elements.addElement (this);
	}
	
	/**
	 * Gets this node's parent.
	 * @return The parent of this node or <code>null</code> if this node
	 * has no parent.
	 */
	Node getParent () {
		return parent;
	}
	
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNode#getName()
	 */
	public String getName () {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNode#getAttributes()
	 */
	public StringEnumeration getAttributes () {
		// Enumerates local names, which are upper-cased.
		return new StringEnumerationImpl (atts);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNode#getAttributeValue(java.lang.String)
	 */
	public String getAttributeValue (String name) {
		// Lookup is by qualified name and returns null when the attribute is absent.
		return atts.getValue (name.toUpperCase (Locale.ENGLISH));
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNode#setAttributeValue(java.lang.String, java.lang.String)
	 */
	public void setAttributeValue(String name, String value) {
		// Only updates an existing attribute and never adds one. When the name is absent the index
		// is -1, and AttributesImpl.setValue rejects it with ArrayIndexOutOfBoundsException.
		atts.setValue (atts.getIndex (name.toUpperCase(Locale.ENGLISH)) , value);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNode#getElements()
	 */
	public InfoNodeEnumeration getElements () {
		// Both enumerations read the live element Vector rather than a snapshot.
		return new InfoNodeEnumerationImpl (elements, null);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNode#getElements(java.lang.String)
	 */
	public InfoNodeEnumeration getElements (String tag) {
		// The tag is compared as given, so it must already be upper case to match.
		return new InfoNodeEnumerationImpl (elements, tag);
	}
	
	/**
	 * Returns a string containing a representation of this object  
	 * and its elements. 
	 * @return The string. 
	 */
	public String toString () {
		return Util.prettyPrint (this, 0);
	}
}
