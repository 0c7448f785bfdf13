/*
 * Holds one parsed schema root and answers lookups of its top-level elements, types, attribute
 * groups and groups. It reads them from the child lists the base object keeps under component
 * names such as "element" or "complexType". After construction, init must run to build the element
 * and type maps keyed by name; until then getElement answers null for local names and
 * getBuiltinType goes straight to the multi-schema manager. Names that cannot be answered locally
 * are passed to the manager set by setMultiSchemaManager, so that call must come before any lookup
 * that falls through. Namespace prefixes are resolved from this schema's own xmlns attributes.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl.XSMultiSchemaManager;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttributeGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This type contains some type definition, element, attribute, groups and so on.
 *
 */
public class XSSchemaImpl extends AbstractXSObject implements XSSchema {

	/**
	 * Top-level elements keyed by their name attribute, set by init; null when the schema has no
	 * element children.
	 */
	private Map<String, XSElement> elements;
	/**
	 * Top-level simple and complex types keyed by name, set by init; never null after init, though
	 * it may be empty.
	 */
	private Map<String, XSType> types;
	/**
	 * Extra DOM attributes of the schema node, checked before the parsed attributes by
	 * getNamespaceURI.
	 */
	private NamedNodeMap additionalAttributes;

	private XSMultiSchemaManager xsmm;

	/**
	 * Passed as the last argument of every getSchemaType call on the manager.
	 */
	private int id;

	/**
	 * The id parameter is stored, and every type lookup through the multi-schema manager passes it.
	 */
	XSSchemaImpl(int id, String type, Map<String, String> attrs, NamedNodeMap additionalAttributes) {
		super(type, null, attrs, null);
		this.id = id;
		this.additionalAttributes = additionalAttributes;
	}

	public void setMultiSchemaManager(XSMultiSchemaManager xmm) {
		this.xsmm = xmm;
	}

	public String getTargetNamespace() {
		return atts.get("targetNamespace");
	}

	@SuppressWarnings("unchecked")
	public void init() {
		// Both maps are built once here, so children added after init are not seen by getElement
		// or getBuiltinType.
		this.elements = this.getElementMapByName();
		this.types = this.getBuiltinTypeMapByName();
	}

	public XSElement[] getElements() {
		List l = this.childNodes.get("element");
		if (l != null) {
			return (XSElement[]) l.toArray(new XSElement[l.size()]);
		}
		return null;
	}

	/**
	 * Splits "prefix:local" at the first colon and looks the prefix up among this schema's xmlns:
	 * attributes. For "tns:order" with xmlns:tns="urn:a" it yields {urn:a}order. An unknown
	 * prefix, no colon or a leading colon gives a QName with the whole string as local part and no
	 * namespace.
	 */
	private QName solveName(String name) {
		if (name.indexOf(":") > 0) {
			String prefix = name.substring(0, name.indexOf(":"));
			String localName = name.substring(name.indexOf(":") + 1);
			String namespaceURI = this.atts.get("xmlns:" + prefix);
			if (namespaceURI != null) {
				return new QName(namespaceURI, localName, prefix);
			}
		}
		return new QName(name);
	}

	/**
	 * A name counts as local when its namespace is empty or blank, or equals this schema's default
	 * xmlns attribute; the target namespace is not compared.
	 */
	private boolean isLocalQName(QName name) {
		if (name.getNamespaceURI() == null || name.getNamespaceURI().trim().length() == 0) {
			return true;
		} else {
			String namespaceAttName = "xmlns";
			String localNamespaceURI = this.atts.get(namespaceAttName);
			if (localNamespaceURI != null && name.getNamespaceURI().equals(localNamespaceURI)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public XSElement getElement(String elementName) {
		QName qName = this.solveName(elementName);
		if (isLocalQName(qName)) {
			if (this.elements != null) {
				XSElement element = this.elements.get(qName.getLocalPart());
				if (element != null) {
					return element;
				} else {
					return this.xsmm.getXSElement(getTargetNamespace(), elementName);

				}
			}
			return null;
		} else {
			return this.xsmm.getXSElement(qName.getNamespaceURI(), qName.getLocalPart());
		}
	}

	@SuppressWarnings("unchecked")
	public XSAttribute[] getAttributes() {
		List l = this.childNodes.get("attribute");
		if (l != null) {
			return (XSAttribute[]) l.toArray(new XSAttribute[l.size()]);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public XSType[] getBuiltinTypes() {
		// Simple types come first, then complex types; each is wrapped as a built-in, global type
		// named by its name attribute, and the simple flag tells the two kinds apart.
		List result = new Vector();
		List l1 = this.childNodes.get("simpleType");
		if (l1 != null) {
			for (int i = 0; i < l1.size(); i++) {
				XSSimpleType xsst = (XSSimpleType) l1.get(i);
				result.add(new XSTypeImpl(xsst.getName(), this, (XSObject) l1.get(i), true, true, true));
			}
		}
		List l2 = this.childNodes.get("complexType");
		if (l2 != null) {
			for (int i = 0; i < l2.size(); i++) {
				XSComplexType xsct = (XSComplexType) l2.get(i);
				result.add(new XSTypeImpl(xsct.getName(), this, (XSObject) l2.get(i), false, true, true));
			}
		}
		return (XSType[]) result.toArray(new XSType[result.size()]);
	}

	@SuppressWarnings("unchecked")
	public XSType getBuiltinType(String typeName) {
		// A type stored in the local map always wins; otherwise the manager is asked with no
		// namespace and this schema's id.
		if (this.types != null && this.types.containsKey(typeName)) {
			return this.types.get(typeName);
		} else if (this.xsmm != null) {
			XSType type = this.xsmm.getSchemaType(typeName, null, id);
			if (type != null) {
				return type;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public XSType getLocalBuiltinType(String typeName) {
		// Same lookup as getBuiltinType, but it never asks the manager.
		if (this.types != null && this.types.containsKey(typeName)) {
			return this.types.get(typeName);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public boolean hasElements() {
		if (this.childNodes.containsKey("element")) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public boolean hasBuiltinTypes() {
		if (this.childNodes.containsKey("simpleType") || this.childNodes.containsKey("complexType")) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public Map<String, XSElement> getElementMapByName() {
		// Elements without a name are skipped, and on duplicate names the later child replaces the
		// earlier one. Returns null rather than an empty map when there are no element children.
		Map<String, XSElement> map = new HashMap<String, XSElement>();
		XSElement[] els = this.getElements();
		if (els != null) {
			for (int i = 0; i < els.length; i++) {
				if (els[i].getName() != null)
					map.put(els[i].getName(), els[i]);
			}
			return map;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public Map<String, XSType> getBuiltinTypeMapByName() {
		// Unlike the element map, this map is always returned, empty when there are no types. A
		// complex type that shares a name with a simple type replaces it, because complex types
		// are added later.
		Map<String, XSType> map = new HashMap<String, XSType>();
		XSType[] types = this.getBuiltinTypes();
		for (int i = 0; i < types.length; i++) {
			if (types[i].getName() != null)
				map.put(types[i].getName().toString(), types[i]);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public XSAttributeGroup[] getAttributeGroups() {
		List l = this.childNodes.get("attributeGroup");
		if (l != null) {
			return (XSAttributeGroup[]) l.toArray(new XSAttributeGroup[l.size()]);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public XSAttributeGroup getAttributeGroup(XSQName qname) {

		// Matches on the local name only, ignoring the namespace of qname, and returns the first
		// group with that name or null.
		List l = this.childNodes.get("attributeGroup");

		if (l != null) {
			for (int i = 0; i < l.size(); i++) {
				final XSAttributeGroup atg = (XSAttributeGroup) l.get(i);
				if (atg.getName().equals(qname.getLocalName()))
					return atg;
			}
			return null;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public XSGroup getGroup(XSQName qname) {

		// Same first-match rule on the local name as getAttributeGroup, applied to the group
		// children.
		List l = this.childNodes.get("group");

		if (l != null) {
			for (int i = 0; i < l.size(); i++) {
				final XSGroup g = (XSGroup) l.get(i);
				if (g.getName().equals(qname.getLocalName()))
					return g;
			}
			return null;
		}

		return null;

	}

	@SuppressWarnings("unchecked")
	public XSGroup[] getGroups() {
		List l = this.childNodes.get("group");
		if (l != null) {
			return (XSGroup[]) l.toArray(new XSGroup[l.size()]);
		}
		return null;
	}

	/**
	 * Looks up "xmlns:" plus the prefix in the additional DOM attributes first, then in the parsed
	 * attributes. When there are no additional attributes it returns null without checking the
	 * parsed ones.
	 */
	public String getNamespaceURI(String prefix) {
		String name = "xmlns:" + prefix;
		if (additionalAttributes != null) {
			Node n = additionalAttributes.getNamedItem(name);
			if (n != null)
				return n.getNodeValue();
			else {
				return this.atts.get(name);
			}
		}
		return null;
	}

	public boolean areElementsDefaultQualified() {
		// True only for the exact value "qualified"; an absent or "unqualified" attribute gives
		// false.
		return "qualified".equals(this.atts.get("elementFormDefault"));
	}

	public boolean areAttributesDefaultQualified() {
		return "qualified".equals(this.atts.get("attributeFormDefault"));
	}

}
/****** EOF *******/
