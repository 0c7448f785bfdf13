/*
 * Models a complexType and answers schema questions by inspecting its child nodes, which are
 * grouped by element name and read from the first entry of each group. isRestriction and
 * isExtension check simpleContent before complexContent, delegating to XSSimpleContentTypeImpl and
 * XSComplexContentTypeImpl. getAttributes merges direct attributes, attribute groups and derived
 * ones into one array. getParticle wraps the first compositor it finds in a new particle and model
 * group. isMixed uses the simple-content checks, so it passes on NotSupportedBaseTypeException
 * from resolving a base type.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttributeGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexContentType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleContentType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class XSComplexTypeImpl extends AbstractXSObject implements XSComplexType
{

	/**
	 * Cached result of getParticle, set only for an all, choice, sequence or group child; the
	 * complexContent path is not stored, so it is recomputed on every call.
	 */
	private XSParticleImpl particle = null;

	XSComplexTypeImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema)
	{
		super(typeName, parent, attrs, schema);
	}

	/**
	 * Null for an anonymous type with no name attribute.
	 */
	public String getName()
	{
		String name = atts.get(XSElementAttributes.name);

		if (name != null)
		{
			return name;
		}

		return null;
	}
	
	/**
	 * True only when the simpleContent child extends a base type that reports itself simple;
	 * resolving that base may throw.
	 */
	private boolean isExtensionOfSimpleType() throws NotSupportedBaseTypeException
	{
		if(hasSimpleContent()) 
		{
			XSSimpleContentTypeImpl xssc = (XSSimpleContentTypeImpl) childNodes.get("simpleContent").get(0);
			if(xssc.hasExtension())
			{
				XSType extendedType = xssc.getExtendedType();
				return extendedType.isSimple();
			}
		}
		return false;
	}

	private boolean isRestrictionOfSimpleType() throws NotSupportedBaseTypeException
	{
		if(hasSimpleContent()) 
		{
			XSSimpleContentTypeImpl xssc = (XSSimpleContentTypeImpl) childNodes.get("simpleContent").get(0);
			if(xssc.hasRestriction())
			{
				XSType restrictedType = xssc.getRestrictedType();
				return restrictedType.isSimple();
			}
		}
		return false;
	}
	
	/**
	 * Simple content derived from a simple type counts as mixed before the mixed attribute is
	 * read. That attribute goes through Boolean's string parsing, so "true" in any letter case
	 * gives true and any other value, such as "1", gives false.
	 */
	public boolean isMixed() throws NotSupportedBaseTypeException
	{
		if(isExtensionOfSimpleType())
		{
			return true;
		}
		if(isRestrictionOfSimpleType())
		{
			return true;
		}
		if(atts.containsKey(XSElementAttributes.mixed))
		{
			return new Boolean(atts.get(XSElementAttributes.mixed)).booleanValue();
		}
		return false;
	}

	/**
	 * A simpleContent child decides alone: when present, its hasRestriction answer is returned and
	 * complexContent is never checked.
	 */
	public boolean isRestriction()
	{
		if(hasSimpleContent())
		{
			XSSimpleContentTypeImpl xssc = (XSSimpleContentTypeImpl) childNodes.get("simpleContent").get(0);
			return xssc.hasRestriction();
		}
		List lcc = childNodes.get("complexContent");
		if(lcc != null)
		{
			XSComplexContentTypeImpl xscct = (XSComplexContentTypeImpl)lcc.get(0);
			if(xscct != null)
			{
				return xscct.hasRestriction();
			}
		}
		return false;
	}
	
	/**
	 * Same lookup order as isRestriction, reporting extension instead.
	 */
	public boolean isExtension()
	{
		if(hasSimpleContent())
		{
			XSSimpleContentTypeImpl xssc = (XSSimpleContentTypeImpl) childNodes.get("simpleContent").get(0);
			return xssc.hasExtension();
		}
		List lcc = childNodes.get("complexContent");
		if(lcc != null)
		{
			XSComplexContentTypeImpl xscct = (XSComplexContentTypeImpl)lcc.get(0);
			if(xscct != null)
			{
				return xscct.hasExtension();
			}
		}
		return false;
	}

	public boolean hasAttributes()
	{
		// TODO handle complexContent
		if (childNodes.containsKey("attribute"))
		{
			return true;
		}
		if (childNodes.containsKey("attributeGroup"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds the result in this order: direct attribute children, then each attribute group's
	 * attributes in document order, then attributes from a simpleContent extension or from a
	 * complexContent extension or restriction. For example, two direct attributes plus a group of
	 * three give five entries, with the direct ones first. Returns null when no list was ever
	 * started.
	 */
	public XSAttribute[] getAttributes()
	{
		List l = childNodes.get("attribute");
		if(l != null)
		{
			// work on a copy so the parsed child list is not modified
			l = new Vector<Object>(l);
		}
		
		List lag=childNodes.get("attributeGroup");
		if(lag!=null)
		{
			// Every attributeGroup reference is expanded, in document order.
			for(int g=0;g<lag.size();g++)
			{
				XSAttributeGroup attgroup=(XSAttributeGroup)lag.get(g);
				XSAttribute[] atts=attgroup.getAttributes();
				if(atts!=null)
				{
					// The list is started only when a group yields at least one attribute, so
					// empty groups alone leave the result null.
					if(l==null && atts.length>0) l=new Vector<XSObject>();

					for(int i=0;i<atts.length;i++)
					{
						l.add(atts[i]);
					}
				}
			}
		}
		
		if (hasSimpleContent())
		{
			// Only an extension adds attributes; a restriction or an extension without any adds none.
			XSSimpleContentTypeImpl xssct = (XSSimpleContentTypeImpl) childNodes.get("simpleContent").get(0);
			XSAttribute[] xsatts = xssct.hasExtension() ? xssct.getExtensionAttributes() : null;
			if(l == null && xsatts != null)
			{
				l = new Vector<XSObject>();
			}
			for(int i = 0; xsatts != null && i < xsatts.length; i++)
			{
				l.add(xsatts[i]);
			}
		}
		else
		{
			//support xs:complexContent node
			lag = childNodes.get("complexContent");
			if(lag != null)
			{
				// Only the first complexContent child is used, and an extension is preferred over
				// a restriction when both are present.
				XSComplexContentTypeImpl xscct = (XSComplexContentTypeImpl)lag.get(0);
				if(xscct.hasExtension())
				{
					XSAttribute[] xsatts = xscct.getExtensionAttributes();
					if(xsatts != null)
					{
						if(l == null)
						{
							l = new Vector<XSObject>();
						}
						for(int i = 0; i < xsatts.length; i++)
						{
							l.add(xsatts[i]);
						}
					}
				}
				else if(xscct.hasRestriction())
				{
					XSAttribute[] xsatts = xscct.getRestrictionAttributes();
					if(xsatts != null)
					{
						if(l == null)
						{
							l = new Vector<XSObject>();
						}
						for(int i = 0; i < xsatts.length; i++)
						{
							l.add(xsatts[i]);
						}
					}
				}
			}
		}
		if (l != null)
		{
			return (XSAttribute[])l.toArray(new XSAttribute[l.size()]);
		}
		return null;
		
	}

	public XSAttributeGroup getAttributeGroup()
	{
		//TODO handle attributeGroup
		return null;
	}

	/**
	 * Checks all, choice, sequence, group and then complexContent, and the first one found
	 * decides. Each compositor is wrapped as particle, then model group, then compositor node. The
	 * particle takes the compositor's occurrence bounds, with max passed before min, and shares
	 * this type's attribute map and schema.
	 */
	public XSParticle getParticle()
	{
		if (particle != null)
			return particle;

		List l = childNodes.get("all");
		if (l != null)
		{
			XSAllImpl all = (XSAllImpl) l.get(0);
			particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, all.getMaxOccurs(), all.getMinOccurs());
			XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.ALL, "modelGroup", particle, this.atts, this.schema);
			mg.addChild(all);
			particle.addChild(mg);
			return particle;
		}

		l = childNodes.get("choice");
		if (l != null)
		{
			XSChoiceImpl choice = (XSChoiceImpl) l.get(0);
			particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, choice.getMaxOccurs(), choice.getMinOccurs());
			XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup", particle, this.atts, this.schema);
			mg.addChild(choice);
			particle.addChild(mg);
			return particle;
		}

		l = childNodes.get("sequence");
		if (l != null)
		{
			XSSequenceImpl sequence = (XSSequenceImpl) l.get(0);
			particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, sequence.getMaxOccurs(), sequence.getMinOccurs());
			XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup", particle, this.atts, this.schema);
			mg.addChild(sequence);
			particle.addChild(mg);
			return particle;
		}
		
		l = childNodes.get("group");
		if (l != null)
		{
			XSGroupImpl group = (XSGroupImpl) l.get(0);
			particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, group.getMaxOccurs(), group.getMinOccurs());
			// A group child is wrapped in a SEQUENCE model group, just like a sequence child.
			XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup", particle, this.atts, this.schema);
			mg.addChild(group);
			particle.addChild(mg);
			return particle;
		}

		//support xs:extension under xs:complexContent node
		l = childNodes.get("complexContent");
		if (l != null)
		{
			XSComplexContentTypeImpl xscct = (XSComplexContentTypeImpl) l.get(0);
			if(xscct != null)
			{
				// Returned as it is, without filling the particle cache.
				return xscct.getParticle();
			}
		}
		
		return null;
	}

	/**
	 * Looks for a direct extension child first, then complexContent, then simpleContent. The first
	 * one present answers even if it yields null, so later kinds are not tried.
	 */
	public XSType getExtendedType() throws NotSupportedBaseTypeException
	{
		//support both xs:extension & xs:complexContent/xs:extension
		List l = childNodes.get("extension");
		if (l != null)
		{
			XSExtensionImpl xsr = (XSExtensionImpl) l.get(0);
			return xsr.getExtendedType();
		}
		l = childNodes.get("complexContent");
		if(l != null)
		{
			XSComplexContentTypeImpl xscct = (XSComplexContentTypeImpl)l.get(0);
			if(xscct != null)
			{
				return xscct.getExtendedType();
			}
		}
		l = childNodes.get("simpleContent");
		if(l != null)
		{
			XSSimpleContentTypeImpl xssct = (XSSimpleContentTypeImpl)l.get(0);
			if(xssct != null)
			{
				return xssct.getExtendedType();
			}
		}
		return null;
	}

	/**
	 * Mirrors getExtendedType, using restriction children in the same lookup order.
	 */
	public XSType getRestrictedType() throws NotSupportedBaseTypeException
	{
		//support both xs:restriction & xs:complexContent/xs:restriction
		List l = childNodes.get("restriction");
		if (l != null)
		{
			XSRestrictionImpl xsr = (XSRestrictionImpl) l.get(0);
			return xsr.getRestrictedType();
		}		
		l = childNodes.get("complexContent");
		if(l != null)
		{
			XSComplexContentTypeImpl xscct = (XSComplexContentTypeImpl)l.get(0);
			if(xscct != null)
			{
				return xscct.getRestrictedType();
			}
		}
		l = childNodes.get("simpleContent");
		if(l != null)
		{
			XSSimpleContentTypeImpl xssct = (XSSimpleContentTypeImpl)l.get(0);
			if(xssct != null)
			{
				return xssct.getRestrictedType();
			}
		}
		return null;
	}

	/**
	 * Requires a simpleContent child; check hasSimpleContent first.
	 */
	public XSSimpleContentType getSimpleContentType()
	{
		return (XSSimpleContentType) childNodes.get("simpleContent").get(0);
	}

	/**
	 * Always null, whatever the children; complexContent is read only inside this class's
	 * derivation, particle and attribute methods.
	 */
	public XSComplexContentType getComplexContentType()
	{
		return null;
	}
	
	public boolean hasSimpleContent()
	{
		return childNodes.containsKey("simpleContent");
	}

}
