/*
 * Presents a map of attribute names to values as an InfoNode that has no name and no child
 * elements. Only the attribute methods touch the map, which is held by reference.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.StringEnumeration;

import java.util.Locale;
import java.util.Map;

public class XMLInfoNode implements InfoNode {
	private Map	atts;

	public XMLInfoNode(Map atts) {
		this.atts = atts;
	}

	public String getName() {
		return null;
	}

	public StringEnumeration getAttributes() {
		return new StringEnumerationImpl((String[]) atts.keySet().toArray(new String[atts.size()]));
	}

	public String getAttributeValue(String name) {
		return (String) atts.get(name);
	}

	public InfoNodeEnumeration getElements() {
		return null;
	}

	public InfoNodeEnumeration getElements(String tag) {
		return null;
	}

	public void setAttributeValue(String name, String value) {
		// Keys are upper-cased with the English locale, so "id" is stored as "ID".
		atts.put(name.toUpperCase(Locale.ENGLISH), value);
	}
}
