/*
 * Models an attribute group. getAttributes either resolves a ref attribute through the schema's
 * attribute group lookup and returns that group's attributes, or returns the attribute child nodes
 * parsed under this group; getName reads the name attribute.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttributeGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.List;
import java.util.Map;

public class XSAttributeGroupImpl extends AbstractXSObject implements XSAttributeGroup
{

	XSAttributeGroupImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema)
	{
		super(typeName, parent, attrs, schema);
	}

	@Override
	public XSAttribute[] getAttributes()
	{
		// A ref takes priority. When the schema can't find the named group, null is returned and
		// attribute children are never consulted, because they sit in the else branch.
		if (atts.containsKey(XSElementAttributes.ref))
		{
			XSQName gname=new XSQName(atts.get(XSElementAttributes.ref));
			XSAttributeGroup att=schema.getAttributeGroup(gname);
			if (att!=null)
			{
				return att.getAttributes();
			}
		}
		else if (childNodes.containsKey("attribute"))
		{
			List l=childNodes.get("attribute");
			
			return (XSAttribute[])l.toArray(new XSAttribute[l.size()]);
		}
		
		return null;
	}

	@Override
	public String getName()
	{
		return atts.get(XSElementAttributes.name);
	}
}
