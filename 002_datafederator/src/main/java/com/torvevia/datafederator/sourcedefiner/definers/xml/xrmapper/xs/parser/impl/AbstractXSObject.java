/*
 * Generic node of the parsed schema tree: it records its component name, parent, attribute map,
 * owning schema and text, and holds its children grouped by component name. The parser calls
 * addChild as it descends and uses getParent to climb back up. print and serialize both walk the
 * same child map recursively, so siblings come out grouped by name in the Hashtable's iteration
 * order rather than in the order they were added.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AbstractXSObject implements XSObject {

	XSObject parent;

	String typeName;

	/**
	 * Children keyed by getComponentName; each value is a Vector in insertion order.
	 */
	Map<String,List> childNodes;

	Map<String,String> atts;
	
	XSSchema schema;
	
	protected String text;

	AbstractXSObject(String typeName, XSObject parent,
			Map<String,String> atts, XSSchema schema) {
		
		this.parent = parent;
		this.atts = atts;
		this.typeName = typeName;
		childNodes = new Hashtable<String, List>();
		this.schema = schema;

	}

	/**
	 * This constructor leaves atts and schema null.
	 */
	AbstractXSObject(String typeName, XSObject parent) {
		this.parent = parent;
		this.typeName = typeName;
		childNodes = new Hashtable<String, List>();
	}

	public void setText(String pText) {

		this.text = pText;

	}

	public void addChild(XSObject child) {
		List list;
		// The first child with a given name creates its list; later ones append to it, and the put
		// below stores the same list again.
		if (childNodes.containsKey(child.getComponentName())) {
			list = childNodes.get(child.getComponentName());
			list.add(child);
		} else {
			list = new Vector();
			list.add(child);
		}
		childNodes.put(child.getComponentName(), list);
	}

	Map getChildren() {
		return childNodes;
	}

	public XSObject getParent() {
		return parent;
	}

	public void print() {
		System.out.println("[node]=" + typeName);
		System.out.println("----(children start)-----");
		for (Iterator it = childNodes.keySet().iterator(); it.hasNext();) {
			List list = childNodes.get(it.next());
			for (int i = 0; i < list.size(); i++) {
				XSObject child = (XSObject) list.get(i);
				child.print();
			}
		}
		System.out.println("----(children end)-----");
	}

	public String getComponentName() {
		return this.typeName;
	}

	/**
	 * Writes this node and its subtree as XML; with no children the tag self-closes, e.g. typeName
	 * element with name="a" gives <element name="a" />.
	 */
	public void serialize(StringBuffer buffer) {
		boolean closed = false;
		buffer.append("<" + typeName + "");
		for (Iterator it = atts.keySet().iterator(); it.hasNext();) {
			String attName = (String) it.next();
			String attValue = atts.get(attName);
			buffer.append(" " + attName + "=\"" + attValue + "\"");
		}

		Iterator it = childNodes.values().iterator();
		// Checking hasNext does not consume a value, so the loop below still writes every child
		// list.
		if (it.hasNext()) {
			buffer.append(">\n");
		} else {
			closed = true;
			buffer.append(" />\n");
		}

		while (it.hasNext()) {
			List list = (List) it.next();
			for (int i = 0; i < list.size(); i++) {
				XSObject child = (XSObject) list.get(i);
				child.serialize(buffer);
			}
		}
		// The end tag is written with no trailing newline, unlike the opening tag.
		if (!closed) {
			buffer.append("</" + typeName + ">");
		}
	}

}
