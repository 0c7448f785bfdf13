/*
 * Models a parsed attribute declaration, built from its attribute map and child nodes. getType
 * resolves the type and caches it, preferring an inline simpleType child over the type attribute.
 * getDocumentation follows the first annotation to its first documentation child, and getArrayType
 * scans the attribute keys for arrayType. Qualification comes from the schema. The constructor
 * taking only a name builds an attribute with no type name, parent or schema.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSDocumentation;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XSAttributeImpl extends AbstractXSObject implements XSAttribute
{
	/**
	 * Cache filled by the first getType call that succeeds. It stays null when there is neither an
	 * inline simpleType nor a type attribute, so that lookup runs again on every call.
	 */
	private XSType type;

	public XSAttributeImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema)
	{
		super(typeName, parent, attrs, schema);

		type=null;
	}
	
	public XSAttributeImpl(String name)
	{
		super(null, null, new HashMap<String, String>(), null);
		
		atts.put(XSElementAttributes.name, name);
	}

	@Override
	public String getName()
	{
		return atts.get(XSAttributeAttributes.name);
	}

	public XSType getType()
	{
		if(type!=null)
			return type;
		
		List l=childNodes.get("simpleType");
		if(l!=null)
		{
			XSSimpleType xsst = (XSSimpleType) l.get(0);
			type=new XSTypeImpl(xsst.getName(), schema, (XSObject)l.get(0), true, true, false);
			
			return type;
		}

		String typeName=atts.get(XSAttributeAttributes.type);
		if(typeName!=null)
		{
			// A built-in type name resolves to the instance the schema returns; any other name
			// gets a new XSTypeImpl with no backing node.
			XSType localType = schema.getBuiltinType(typeName);
			if(localType != null)
			{
				type = localType;
			}
			else
			{
				type = new XSTypeImpl(typeName, schema, null, true, false, true);
			}
			
			return type;
		}
		
		return null;
	}

	public boolean isOptional()
	{
		return false;
	}

	public boolean isGlobal()
	{
		return false;
	}

	public String getDefault()
	{
		return null;
	}

	public String getFixed()
	{
		return null;
	}

	/**
	 * Returns the value of the first key, in the map's iteration order, that equals arrayType or
	 * ends in :arrayType after a non-empty prefix. For example, ns:arrayType matches but
	 * :arrayType does not, since its colon is at index 0.
	 */
	public String getArrayType()
	{
		// matches "arrayType" with or without a namespace prefix
		String key;
		for (Iterator it = atts.keySet().iterator(); it.hasNext(); )
		{
			key = (String)it.next();
			if ((key.indexOf(":") > 0) && (key.substring(key.lastIndexOf(":") + 1).equals("arrayType")))
			{
				return atts.get(key);
			}
			if (key.equals("arrayType"))
			{
				return atts.get(key);
			}
		}
		return null;
	}

	public String getRef()
	{
		return atts.get(XSElementAttributes.ref);
	}

	public boolean isRef()
	{
		return atts.containsKey(XSElementAttributes.ref);
	}

	public String getDocumentation()
	{
		if (childNodes != null)
		{
			List annotationObjectList = childNodes.get("annotation");
			if (annotationObjectList != null)
			{
				XSAnnotationImpl annotation = (XSAnnotationImpl)annotationObjectList.get(0);

				List documentationObjectList = annotation.childNodes.get("documentation");
				if (documentationObjectList != null)
				{
					XSDocumentation documentation = (XSDocumentation)documentationObjectList.get(0);
					return documentation.getText();
				}
			}
		}
		return null;
	}

	public boolean isXMLQualified()
	{
		return schema.areAttributesDefaultQualified();
	}
}
