/*
 * Models a restriction component: it resolves the base attribute to a qualified name and then to a
 * type, and exposes the restriction's simple type, attributes and content particle from its parsed
 * children. getRestrictedType relies on getBase and on the schema's builtin-type and prefix
 * lookups. getParticle wraps the content in the same particle and model group objects that
 * XSModelGroupImpl.getParticles builds. A base naming the SOAP encoding Array type is refused with
 * NotSupportedBaseTypeException.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttributeGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSRestriction;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

public class XSRestrictionImpl extends AbstractXSObject
	implements XSRestriction
{

	/**
	 * Name of the attribute holding the base type's qualified name.
	 */
	private String attBase = "base";
	
	XSRestrictionImpl(	String typeName, XSObject current,
						Map<String,String> atts, XSSchema schema)
	{
		super(typeName, current, atts, schema);
	}
	
	/**
	 * Splits the base at its first colon and asks the schema for the prefix's namespace. With xs
	 * mapped, base xs:string gives prefix xs and local name string. If the prefix is unmapped or
	 * there is no colon, the whole value becomes the local name, so foo:bar stays foo:bar with no
	 * namespace. An absent attribute gives null.
	 */
	XSQName getBase()
	{
		if (atts.containsKey(attBase))
		{
			String baseValue = atts.get(attBase);
			if (baseValue.indexOf(":") > -1) {
				String prefix = baseValue.substring(0,baseValue.indexOf(":"));
				String localName = baseValue.substring(baseValue.indexOf(":")+1);
				//get the associated namespace
				String namespaceURI = schema.getNamespaceURI(prefix);
				if (namespaceURI != null)
					return new XSQName(namespaceURI, localName, prefix);
			}
			return new XSQName(baseValue);
		}
		return null;
		
	}
	
	/**
	 * The SOAP array check runs before any lookup. The builtin lookup uses the local name only,
	 * and when it finds nothing a new XSTypeImpl is created for that name on every call.
	 */
	XSType getRestrictedType()
		throws NotSupportedBaseTypeException {
		XSQName base = getBase();
		if(base != null && isSoapArray(base)){
			throw new NotSupportedBaseTypeException("");
		}
		if (base != null)
		{
			String baseTypeName = base.getLocalName();
			
			XSType restrictedType = schema.getBuiltinType(baseTypeName);
			if (restrictedType== null)
				restrictedType = new XSTypeImpl(baseTypeName, schema, this, true, false, true);
				
			return restrictedType;
		}
		
		return null;
	}
	
	/**
	 * QName turns a null namespace into the empty one, so a base without a resolved namespace
	 * never matches.
	 */
	private boolean isSoapArray(XSQName base){
		QName soapArray = new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array");
		QName tmp = new QName(base.getNamespaceURI(),base.getLocalName());
		return soapArray.equals(tmp);
	}
		
	/**
	 * Requires hasSimpleTypeDefition to be true; without a simpleType child the list is null and
	 * get throws NullPointerException. Only the first child is returned.
	 */
	XSSimpleType getXSSimpleTypeDefintion()
	{
		List list = childNodes.get("simpleType");
		return (XSSimpleType) list.get(0);
	}
	
	boolean hasSimpleTypeDefition ()	{
		return childNodes.containsKey("simpleType");
	}

	
	/**
	 * Merges direct attributes with those of every attribute group. The groups' attributes are
	 * appended to a copy of the "attribute" child list, so the parse tree is left unchanged.
	 */
	XSAttribute[] getAttributes() {
		// Direct attributes come first in the result, followed by each group's attributes in group
		// order.
		List list = childNodes.containsKey("attribute") ? new Vector(childNodes.get("attribute")) : null;
		List attributeGroupList = childNodes.get("attributeGroup");
		if(attributeGroupList!=null){
			for(int g = 0; g < attributeGroupList.size(); g++){
			XSAttributeGroup attgroup = (XSAttributeGroup) attributeGroupList.get(g);
			XSAttribute[] atts = attgroup.getAttributes();
			if(atts != null){
				// The list is created only when a group contributes attributes, so with no direct
				// attributes and only empty groups the method returns null rather than an empty
				// array.
				if(atts.length> 0 && list == null){
					list = new Vector(); 
				}
				for(int i = 0; i < atts.length;i++){
					list.add(atts[i]);
				}
			}
			}
		}
		if(list!=null)
			return (XSAttribute[]) list.toArray(new XSAttribute[list.size()]);
		
		return null;
	}

	/**
	 * Keys are checked in a fixed precedence, sequence, choice, all, then group, and only the
	 * first child of the first key found is used. The result is one GROUP particle wrapping a
	 * model group of the matching compositor, bounded by that content's occurrences; null when
	 * none is present.
	 */
	XSParticle getParticle() {
		List list = childNodes.get("sequence");
		if(list!=null){
			XSSequenceImpl sequence = (XSSequenceImpl) list.get(0);
			XSParticleImpl particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema,sequence.getMaxOccurs(), sequence.getMinOccurs());
			XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup",particle, atts, schema);
			mg.addChild(sequence);
			particle.addChild(mg);
			return particle;
		}
		else{
			list = childNodes.get("choice");
			if(list!=null){
				XSChoiceImpl choice = (XSChoiceImpl) list.get(0);
				XSParticleImpl particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema,choice.getMaxOccurs(), choice.getMinOccurs());
				XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup",particle, atts, schema);
				mg.addChild(choice);
				particle.addChild(mg);
				return particle;
			}
			else{
				list = childNodes.get("all");
				if(list!=null){
					XSAllImpl all = (XSAllImpl) list.get(0);
					XSParticleImpl particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema,all.getMaxOccurs(), all.getMinOccurs());
					XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.ALL, "modelGroup",particle, atts, schema);
					mg.addChild(all);
					particle.addChild(mg);
					return particle;
				}
				else{
					list = childNodes.get("group");
					if(list!=null){
						// For a group, the bounds come from its inner all, choice or sequence
						// rather than from the group element; a group with none of these leads to
						// null.
						XSGroup group = (XSGroup) list.get(0);
						if(group!=null){
							if(group.hasAll()){
								XSAllImpl all = group.getAll();
								XSParticleImpl particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema,all.getMaxOccurs(), all.getMinOccurs());
								XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.ALL, "modelGroup",particle, atts, schema);
								mg.addChild(all);
								particle.addChild(mg);
								return particle;
							}
							if(group.hasChoice()){
								XSChoiceImpl choice = group.getChoice();
								XSParticleImpl particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema,choice.getMaxOccurs(), choice.getMinOccurs());
								XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup",particle, atts, schema);
								mg.addChild(choice);
								particle.addChild(mg);
								return particle;
							}
							if(group.hasSequence()){
								XSSequenceImpl sequence = group.getSequence();
								XSParticleImpl particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema,sequence.getMaxOccurs(), sequence.getMinOccurs());
								XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup",particle, atts, schema);
								mg.addChild(sequence);
								particle.addChild(mg);
								return particle;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
}
