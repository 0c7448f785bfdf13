/*
 * Models an extension node inside a type definition and derives three things from it: the base
 * type name, the merged attribute list, and a particle describing its content. getBase parses the
 * base attribute, and getExtendedType turns that name into a type. getParticle wraps the first
 * sequence, choice, all or group child in a particle that holds a model group. The extended type
 * and the particle are cached after the first successful call, so later changes to the child nodes
 * are not reflected.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttributeGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * <b>Extension</b> Type
 *
 */
public class XSExtensionImpl extends AbstractXSObject  {
	/**
	 * Key of the base attribute in the attribute map.
	 */
	private String attBase = "base";
	private XSType extendedType = null;
	private XSParticleImpl particle = null;
	

	XSExtensionImpl(String typeName, XSObject current, Map<String, String> atts, XSSchema schema) {
		super(typeName, current, atts, schema);
	}


	XSQName getBase() {
		XSQName result = null;
		if (this.atts.containsKey(attBase)) {
			String baseValue = atts.get(attBase);
			
			// Splits at the first colon. For example, "xs:string" with xs bound gives xs's
			// namespace, the local name "string" and the prefix "xs".
			if (baseValue.indexOf(":") > -1) {
				String prefix = baseValue.substring(0, baseValue.indexOf(":"));
				String localName = baseValue.substring(baseValue.indexOf(":") + 1);
				String namespaceURI = this.schema.getNamespaceURI(prefix);
				if (namespaceURI != null) {
					return new XSQName(namespaceURI, localName, prefix);
				}
			}
		
			// With no prefix, or with a prefix the schema cannot resolve, the whole raw value goes
			// into a single-argument XSQName, so "foo:bar" with foo unbound keeps its colon.
			return new XSQName(baseValue);
		}
		
		return result;
	}

	/**
	 * Merges direct attribute children with those of every attributeGroup child. Returns null
	 * when neither adds anything, never an empty array.
	 */
	XSAttribute[] getAttributes() {
		List list = null;
		
		if(this.childNodes.containsKey("attribute")) {
			// A new Vector copy, so attributes added from groups do not change the child list.
			list = new Vector<XSAttribute>(this.childNodes.get("attribute"));
		}
		
		if(this.childNodes.containsKey("attributeGroup")) {
			for (Object group : this.childNodes.get("attributeGroup")) {
			XSAttributeGroup attgroup = (XSAttributeGroup)group;
			
			XSAttribute[] atts = attgroup.getAttributes();
			if (atts != null) {
				// The list is created lazily. A group returning an empty array adds nothing and
				// leaves list null.
				if (atts.length > 0 && list == null) {
					list = new Vector<XSAttribute>();
				}
				
				for (int i=0; i<atts.length; i++) {
					// list is a copy of the attribute children, so the parse tree is left unchanged.
					list.add(atts[i]);
				}
			}
			}
		}
		
		if (list != null) {
			return (XSAttribute[]) list.toArray(new XSAttribute[list.size()]);
		}
		
		return null;
	}


	/**
	 * Method to test is base type QName is a SoapArray 
	 * @param base
	 * @return boolean
	 */
	private boolean isSoapArray(XSQName base) {
		QName soapArray = new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array");
		QName tmp = new QName(base.getNamespaceURI(), base.getLocalName());
		// QName equality compares only the namespace and the local part, so any prefix bound to
		// the SOAP encoding namespace matches.
		return soapArray.equals(tmp);
	}


	/**
	 * @return XSType - the extension type
	 * @throws NotSupportedBaseTypeException 
	 */
	XSType getExtendedType() throws NotSupportedBaseTypeException {
		
		if (extendedType != null) {
			return extendedType;
		}


		// SOAP-encoded arrays are rejected before any lookup, and the exception is thrown again on
		// every call because nothing is cached.
		if (((getBase() != null) && isSoapArray(getBase()))) {
			throw new NotSupportedBaseTypeException("soap:Array");
		}
				
		//As Base XSD name must be in schema, use it directly
		String typeName = getBase().getLocalName();

		if (typeName != null) {
			// Builtin types come from the schema; any other name becomes a new XSTypeImpl built
			// from the name and this extension.
			extendedType = schema.getBuiltinType(typeName);
			if (extendedType == null) {
				extendedType = new XSTypeImpl(typeName, this.schema, this, true, false, true);
			}
			return extendedType;
		}

		return null;
	}


	/**
	 * @return XSParticle
	 */
	XSParticle getParticle() {
		// Particle already exists in the current object
		if (particle != null) {
			return particle;
		}

		// This extension contains a sequence
		if (childNodes.containsKey("sequence")) {
			XSSequenceImpl sequence = (XSSequenceImpl) childNodes.get("sequence").get(0);
			particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, sequence.getMaxOccurs(), sequence.getMinOccurs());
			XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup", particle, this.atts, this.schema);
			mg.addChild(sequence);
			particle.addChild(mg);
			return particle;
		} 
		
		// This extension contains a Choice
		if (childNodes.containsKey("choice")) {
			XSChoiceImpl choice = (XSChoiceImpl) childNodes.get("choice").get(0);
			particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, choice.getMaxOccurs(), choice.getMinOccurs());
			XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup", particle, this.atts, this.schema);
			mg.addChild(choice);
			particle.addChild(mg);
			return particle;
		}
				
		// This extension contains an All
		if (childNodes.containsKey("all")) {
			XSAllImpl all = (XSAllImpl) childNodes.get("all").get(0);
			particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, all.getMaxOccurs(), all.getMinOccurs());
			XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.ALL, "modelGroup", particle, this.atts, this.schema);
			mg.addChild(all);
			particle.addChild(mg);
			return particle;
		}

		// This extension contains a group
		if (childNodes.containsKey("group")) {
			// Inside a group the order differs: all is checked before choice and sequence. Each
			// has* call resolves a ref group first, and the following get* call relies on that.
			XSGroup group = (XSGroup) childNodes.get("group").get(0);
			if(group != null) {
				if (group.hasAll()) {
					XSAllImpl all = group.getAll();
					particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, all.getMaxOccurs(), all.getMinOccurs());
					XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.ALL, "modelGroup", particle, this.atts, this.schema);
					mg.addChild(all);
					particle.addChild(mg);
					return particle;
				}
				if (group.hasChoice()) {
					XSChoiceImpl choice = group.getChoice();
					particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, choice.getMaxOccurs(), choice.getMinOccurs());
					XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup", particle, this.atts, this.schema);
					mg.addChild(choice);
					particle.addChild(mg);
					return particle;
				}
				
				
				if (group.hasSequence()) {
					XSSequenceImpl sequence = group.getSequence();
					particle = new XSParticleImpl(XSParticle.GROUP, "particle", this, this.atts, this.schema, sequence.getMaxOccurs(), sequence.getMinOccurs());
					XSModelGroupImpl mg = new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup", particle, this.atts, this.schema);
					mg.addChild(sequence);
					particle.addChild(mg);
					return particle;
				}
			}
		}

		// With no recognised content nothing is cached, so the checks rerun on each call.
		return null;
	}



}
