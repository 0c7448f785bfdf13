/*
 * Presents a DOM Element as an XSElement. getName and getRef read the matching attribute straight
 * from the wrapped element, cast from the node field set by the superclass constructor. Every
 * other method returns null or false or does nothing, so type, parent, occurrence and
 * documentation queries carry no information from the DOM.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import org.w3c.dom.Element;

public class XSElementDOMImpl extends AbstractDOMXSObject implements XSElement
{

	/**
	 * The node must be an Element, since getName and getRef cast it.
	 */
	XSElementDOMImpl(Element node)
	{
		super(node);
	}

	@Override
	public void free()
	{
	}

	public String getDefault()
	{
		return null;
	}

	public String getFixed()
	{
		return null;
	}

	public String getName()
	{
		// Reads the attribute named by XSElementAttributes.name directly on the element each time,
		// with no caching.
		return((Element)node).getAttribute(XSElementAttributes.name);
	}

	public String getRef()
	{
		return ((Element)node).getAttribute(XSElementAttributes.ref);
	}

	public XSElement getRefElement()
	{
		return null;
	}

	public XSGroup getSubstitutionGroup()
	{
		return null;
	}

	public XSType getType()
	{
		return null;
	}

	public boolean isAbstract()
	{
		return false;
	}

	public boolean isBlockedForSubstitution()
	{
		return false;
	}

	public boolean isMultiple()
	{
		return false;
	}

	public boolean isNillable()
	{
		return false;
	}

	public boolean isRef()
	{
		return false;
	}

	public void addChild(XSObject obj)
	{
	}

	public String getComponentName()
	{
		return null;
	}

	public XSObject getParent()
	{
		return null;
	}

	public void print()
	{
	}

	public void serialize(StringBuffer buffer)
	{
	}

	public String getDocumentation()
	{
		return null;
	}

	public void setText(String text)
	{
	}

	public boolean isXMLQualified()
	{
		return false;
	}

}
