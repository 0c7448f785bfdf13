/*
 * Holds one particle: its kind (element, group or wildcard), its occurrence bounds and, as child
 * nodes, the element or model group it wraps. getElement and getGroup read the first child stored
 * under the element or modelGroup key, which XSModelGroupImpl and XSRestrictionImpl attach right
 * after construction.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAny;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.List;
import java.util.Map;

public class XSParticleImpl extends AbstractXSObject implements XSParticle {

	private Type type;
	private int minOccurs;
	private int maxOccurs;
	private XSElement element;

	/**
	 * maxOccurs precedes minOccurs in the parameter list; the callers in XSModelGroupImpl and
	 * XSRestrictionImpl pass getMaxOccurs() first.
	 */
	XSParticleImpl (
		Type type,
		String typeName, 
		XSObject current, 
		Map<String, String> attrs, 
		XSSchema schema,
		int maxOccurs,int minOccurs) {
		super(typeName, current, attrs, schema);
		this.type = type;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.element = null;
	}

	public int getMaxOccurs() {
		return maxOccurs;
	}

	public int getMinOccurs() {
		return minOccurs;
	}
	
	public void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}
	
	public void setMaxOccurs(int maxOccurs) {
		this.maxOccurs = maxOccurs;
	}
	

	/**
	 * Resolves once and caches: a reference element is replaced by the element it refers to, and
	 * later calls return that cached object. No element child gives null, which is not cached.
	 */
	public XSElement getElement() {
		if (element != null)
			return element;

		List list = childNodes.get("element");
		if(list!=null){
			XSElement elementChild = (XSElement) list.get(0);
			if (elementChild.isRef())
				element = elementChild.getRefElement();
			else
				element = elementChild;
			
			return element;
		}
		return null;
	}
	
	public boolean isElement() {
		return XSParticle.ELEMENT.equals(type);
	}
	
	public boolean isGroup() {
		return XSParticle.GROUP.equals(type);
	}
	
	/**
	 * Returns the first modelGroup child as stored, which for particles from
	 * XSModelGroupImpl.getParticles is the group built around the nested content.
	 */
	public XSModelGroup getGroup() {
		List list = childNodes.get("modelGroup");
		if(list!=null){
			//TODO !!! modelGroup ref !!!
			XSModelGroupImpl mg = (XSModelGroupImpl) list.get(0);
			return mg;
		}
		return null;
	}
	
	public boolean isAny() {
		return XSParticle.WILDCARD.equals(type);
	}
	
	public XSAny getAny() {
		return null;
	}
	
	public Type getType() {
		return type;
	}
}
