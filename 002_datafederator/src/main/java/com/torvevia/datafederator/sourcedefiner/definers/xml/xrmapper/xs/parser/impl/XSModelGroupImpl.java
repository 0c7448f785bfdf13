/*
 * Represents an XML Schema model group whose compositor (all, choice or sequence) is fixed at
 * construction, and builds its particles on demand from the parsed child nodes. getParticles reads
 * the first child stored under the compositor's own key. Each nested element becomes an ELEMENT
 * particle, and each nested sequence, choice or group becomes a GROUP particle that owns a freshly
 * built XSModelGroupImpl around that child. New objects are built on every call, so callers unfold
 * nesting one level at a time through XSParticleImpl.getGroup and this method.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class XSModelGroupImpl extends AbstractXSObject 
	implements XSModelGroup {
	
	/**
	 * Selects the child key getParticles reads and decides which of isAll, isChoice and isSequence
	 * holds; a null compositor would make those tests throw NullPointerException.
	 */
	private Compositor compositor;

	/**
	 * Package-private, so it is built only inside this package, as in getParticles and
	 * XSRestrictionImpl.getParticle; the caller then attaches the wrapped content with addChild.
	 */
	XSModelGroupImpl(Compositor compositor, String typeName, XSObject current, Map<String, String> attrs, 
			XSSchema schema) {
		super(typeName, current, attrs, schema);
		this.compositor = compositor;
	}
	
	public Compositor getCompositor() {
		return compositor;
	}
	
	public boolean isAll() {
		return compositor.equals(ALL);
	}
	
	public boolean isChoice() {
		return compositor.equals(CHOICE);
	}
	
	public boolean isSequence() {
		return compositor.equals(SEQUENCE);
	}

	/**
	 * Particles are grouped by kind, not by document order: all elements first, then sequences,
	 * then choices, then groups. For example, a sequence holding element a, choice c and element b
	 * yields particles for a, b, then c. A sequence group without a sequence child returns an
	 * empty array, while a choice or all group without its child, or an unknown compositor, ends
	 * at null.
	 */
	public XSParticle[] getParticles() {
		if (isSequence()) {
			List <XSParticleImpl> particles = new Vector<XSParticleImpl>();
			if (childNodes.containsKey("sequence")) {
				// Only the first stored sequence child is read; later children under the same key
				// are ignored.
				XSSequenceImpl seq = (XSSequenceImpl) childNodes.get("sequence").get(0);
				
				// elements
				if (seq.hasElements()) {
					XSElementImpl[] elements = seq.getElements();

					for (int i=0;i< elements.length;i++) {
						// create its particle
						XSParticleImpl particle = 
							new XSParticleImpl(XSParticle.ELEMENT, "particle", null, atts, schema, elements[i].getMaxOccurs(), elements[i].getMinOccurs());
						// Element particles get no parent, unlike the group particles below, which
						// take this model group as parent; bounds are passed max first, as the
						// constructor expects.
						particle.addChild(elements[i]);
						particles.add(particle);
					}
				}
				// sequences
				if (seq.hasSequence()) {
					XSSequenceImpl[] seqs = seq.getSequence();

					for (int i=0;i< seqs.length;i++) {
						// create its particle
						XSParticleImpl particle = 
							new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema, seqs[i].getMaxOccurs(), seqs[i].getMinOccurs());
						// The nested sequence is wrapped in a new SEQUENCE model group parented by
						// the particle, so a caller descends via the particle's getGroup and then
						// this group's getParticles.
						XSModelGroupImpl mg = 
							new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup", particle, atts, schema);
						mg.addChild(seqs[i]);
						particle.addChild(mg);
						particles.add(particle);
					}
				}
				// choices
				if (seq.hasChoices()) {
					XSChoiceImpl[] choices = seq.getChoices();

					for (int i=0;i< choices.length;i++) {
						// create its particle
						XSParticleImpl particle = 
							new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema, choices[i].getMaxOccurs(), choices[i].getMinOccurs());
						XSModelGroupImpl mg = 
							new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup", particle, atts, schema);
						mg.addChild(choices[i]);
						particle.addChild(mg);
						particles.add(particle);
					}
				}
				// groups
				if (seq.hasGroups()) {
					XSGroupImpl[] groups = seq.getGroups();

					for (int i=0;i< groups.length;i++) {
						// create its particle
						XSParticleImpl particle = 
							new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema, groups[i].getMaxOccurs(), groups[i].getMinOccurs());

						// A group is classified by its content: all first, then choice, and
						// anything else is treated as a sequence, so a group with neither still
						// yields a SEQUENCE particle around whatever getSequence returns. Bounds
						// here come from the group element itself.
						if (groups[i].hasAll()) {
							XSModelGroupImpl mg = 
								new XSModelGroupImpl(XSModelGroup.ALL, "modelGroup", particle, atts, schema);
							mg.addChild(groups[i].getAll());
							particle.addChild(mg);
							particles.add(particle);
						}
						else if (groups[i].hasChoice()) {							
							XSModelGroupImpl mg = 
								new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup", particle, atts, schema);
							mg.addChild(groups[i].getChoice());
							particle.addChild(mg);
							particles.add(particle);
						}
						else {	
							XSModelGroupImpl mg = 
								new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup", particle, atts, schema);
							mg.addChild(groups[i].getSequence());
							particle.addChild(mg);
							particles.add(particle);
						}
					}
				}
			}
			return particles.toArray(new XSParticle[particles.size()]);
		}
		if (isChoice()) {
			List <XSParticleImpl> particles = new Vector<XSParticleImpl>();
			if (childNodes.containsKey("choice")) {
				// Same wrapping as the sequence branch, applied to the first choice child, in the
				// same elements, sequences, choices, groups order.
				XSChoiceImpl choice = (XSChoiceImpl) childNodes.get("choice").get(0);
				
				// elements
				if (choice.hasElements()) {
					XSElementImpl[] elements = choice.getElements();

					for (int i=0;i< elements.length;i++) {
						// create its particle
						XSParticleImpl particle = new XSParticleImpl(XSParticle.ELEMENT, "particle", null, atts,schema,
								elements[i].getMaxOccurs(), elements[i].getMinOccurs());
						particle.addChild(elements[i]);
						particles.add(particle);
					}
				}
				// sequences
				if (choice.hasSequence()) {
					XSSequenceImpl[] seqs = choice.getSequence();

					for (int i=0;i< seqs.length;i++) {
						// create its particle
						XSParticleImpl particle = 
							new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema, seqs[i].getMaxOccurs(), seqs[i].getMinOccurs());
						XSModelGroupImpl mg = 
							new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup", particle, atts, schema);
						mg.addChild(seqs[i]);
						particle.addChild(mg);
						particles.add(particle);
					}
				}
				// choices
				if (choice.hasChoices()) {
					XSChoiceImpl[] choices = choice.getChoices();

					for (int i=0;i< choices.length;i++) {
						// create its particle
						XSParticleImpl particle = 
							new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema, choices[i].getMaxOccurs(), choices[i].getMinOccurs());
						XSModelGroupImpl mg = 
							new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup", particle, atts, schema);
						mg.addChild(choices[i]);
						particle.addChild(mg);
						particles.add(particle);
					}
				}
				// groups
				if (choice.hasGroups()) {
					XSGroupImpl[] groups = choice.getGroups();

					for (int i=0;i< groups.length;i++) {
						// create its particle
						XSParticleImpl particle = 
							new XSParticleImpl(XSParticle.GROUP, "particle", this, atts, schema, groups[i].getMaxOccurs(), groups[i].getMinOccurs());

						if (groups[i].hasAll()) {
							XSModelGroupImpl mg = 
								new XSModelGroupImpl(XSModelGroup.ALL, "modelGroup", particle, atts, schema);
							mg.addChild(groups[i].getAll());
							particle.addChild(mg);
							particles.add(particle);
						}
						else if (groups[i].hasChoice()) {							
							XSModelGroupImpl mg = 
								new XSModelGroupImpl(XSModelGroup.CHOICE, "modelGroup", particle, atts, schema);
							mg.addChild(groups[i].getChoice());
							particle.addChild(mg);
							particles.add(particle);
						}
						else {	
							XSModelGroupImpl mg = 
								new XSModelGroupImpl(XSModelGroup.SEQUENCE, "modelGroup", particle, atts, schema);
							mg.addChild(groups[i].getSequence());
							particle.addChild(mg);
							particles.add(particle);
						}
					}
				}
				// This return sits inside the key check, so a choice group lacking a choice child
				// falls through to the all test and ends at null.
				return particles.toArray(new XSParticle[particles.size()]);
			}
		}		
		if (isAll()){
			List <XSParticleImpl> particles = new Vector<XSParticleImpl>();
			if (childNodes.containsKey("all")) {
				// All content is read as elements only, so every particle is an ELEMENT particle;
				// a null array from getElements would throw at elements.length.
				XSAllImpl all = (XSAllImpl) childNodes.get("all").get(0);
				XSElementImpl[] elements = all.getElements();

				for (int i=0;i< elements.length;i++) {
					// create its particle
					XSParticleImpl particle = new XSParticleImpl(XSParticle.ELEMENT, "particle", null, atts,schema,
								elements[i].getMaxOccurs(),elements[i].getMinOccurs());
					particle.addChild(elements[i]);
					particles.add(particle);
				}
			return particles.toArray(new XSParticle[particles.size()]);
			}
		}
		return null;
	}
}
