/*
 * Contract for a node in a parsed schema tree: names, types, namespace prefixes, attributes, a
 * parent, children, reference collection and serialization.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

import java.util.List;
import java.util.Map;

public interface XSObject {

	public String getComponentName();

	public String getName();

	public void setNewReferencesPrefix(String oldPrefix, String newPrefix);

	public String getType();

	public void setNamePrefix(String p);

	public String getNamespaceForPrefix(String p);

	public void getExternalRefs(List externalRefs, List localRefs);

	public void changePrefixForExternalRefs(String oldPrefix);

	public void changeRecPrefixForExternalRefs(String oldPrefix);

	public void getLocalRefs(List l);

	/**
	 * The import and include handlers look up each name this collects among a schema's children.
	 */
	public void getRecLocalRefs(List l);

	public String getNamespacePrefix();

	public void print();

	public void addChild(XSObject child);

	public boolean hasChild(XSObject child);

	public boolean hasChild(String name);

	public XSObject getChild(String name);

	/**
	 * Callers treat each value as a List of XSObject, so one key can hold several children.
	 */
	public Map getChildren();

	public Map getAttributes();

	public XSObject getParent();

	public void serialize(StringBuffer buffer);

	public void addAttribute(String name, String value);

	public void setType(String type);

	public boolean hasChildComponent(String componentName);

	public List getChildComponent(String componentName);
}
