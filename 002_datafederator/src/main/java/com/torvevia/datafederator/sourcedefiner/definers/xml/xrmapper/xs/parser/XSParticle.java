package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Particle of a content model: an element, a model group or a wildcard, with its occurrence bounds.
 */
public interface XSParticle extends XSObject {

	/** Kind of a particle. */
	enum Type { ELEMENT, GROUP, WILDCARD }

	/**
	 * These are aliases of the enum values, so getType can be compared with ==.
	 */
	Type ELEMENT = Type.ELEMENT;
	Type GROUP = Type.GROUP;
	Type WILDCARD = Type.WILDCARD;

	/**
	 * The bounds are plain ints, as in XSGroup.
	 */
	int getMaxOccurs();

	int getMinOccurs();

	XSElement getElement();

	boolean isElement();

	boolean isGroup();

	boolean isAny();

	XSModelGroup getGroup();

	XSAny getAny();

	Type getType();
}
