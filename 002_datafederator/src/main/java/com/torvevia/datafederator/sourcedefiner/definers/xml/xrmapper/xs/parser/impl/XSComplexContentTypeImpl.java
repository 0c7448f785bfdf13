/*
 * Models a complexContent node by answering for its first extension or restriction child.
 * hasExtension and hasRestriction test which child exists, and the matching getters delegate the
 * base type, particle or attributes to that child. Callers test first, as
 * XSComplexTypeImpl.getAttributes does before asking for extension or restriction attributes.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.Map;

public class XSComplexContentTypeImpl extends AbstractXSObject
{

	XSComplexContentTypeImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema)
	{
		super(typeName, parent, attrs, schema);
	}

	boolean hasExtension()
	{
		return childNodes.containsKey("extension");
	}

	boolean hasRestriction()
	{
		return childNodes.containsKey("restriction");
	}
	
	XSType getRestrictedType() throws NotSupportedBaseTypeException 
	{
		// Precondition: hasRestriction() is true, since the child list is read directly.
		XSRestrictionImpl restriction = (XSRestrictionImpl) childNodes.get("restriction").get(0);
		if(restriction != null) 
		{
			return restriction.getRestrictedType();
		}
		return null;
	}

	XSType getExtendedType() throws NotSupportedBaseTypeException
	{
		// Same precondition, with hasExtension().
		XSExtensionImpl extension = (XSExtensionImpl) childNodes.get("extension").get(0);
		if (extension != null)
		{
			return extension.getExtendedType();
		}
		return null;
	}

	/**
	 * When both an extension and a restriction are present, the extension's particle wins; returns
	 * null when neither exists.
	 */
	XSParticle getParticle()
	{
		if (hasExtension())
		{
			XSExtensionImpl extension = (XSExtensionImpl) childNodes.get("extension").get(0);
			if (extension != null)
			{
				return extension.getParticle();
			}
		}
		if (hasRestriction())
		{
			XSRestrictionImpl restriction = (XSRestrictionImpl) childNodes.get("restriction").get(0);
			if (restriction != null)
			{
				return restriction.getParticle();
			}
		}
		return null;
	}

	/**
	 * Requires an extension child, as getExtendedType does.
	 */
	XSAttribute[] getExtensionAttributes()
	{
		return ((XSExtensionImpl) childNodes.get("extension").get(0)).getAttributes();
	}
	
	/**
	 * Null when there is no restriction child; otherwise whatever the restriction reports.
	 */
	XSAttribute[] getRestrictionAttributes()
	{
		if(childNodes.containsKey("restriction"))
		{
			return ((XSRestrictionImpl) childNodes.get("restriction").get(0)).getAttributes();
		}
		return null;
	}
}
