package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Model group (sequence, choice or all) and its particles.
 */
public interface XSModelGroup extends XSObject {

	/** Kind of a model group. */
	enum Compositor { SEQUENCE, CHOICE, ALL }

	/**
	 * These are the enum's own instances, so == and equals agree with getCompositor.
	 */
	Compositor SEQUENCE = Compositor.SEQUENCE;
	Compositor CHOICE = Compositor.CHOICE;
	Compositor ALL = Compositor.ALL;

	Compositor getCompositor();

	boolean isAll();

	boolean isChoice();

	boolean isSequence();

	XSParticle[] getParticles();
}
