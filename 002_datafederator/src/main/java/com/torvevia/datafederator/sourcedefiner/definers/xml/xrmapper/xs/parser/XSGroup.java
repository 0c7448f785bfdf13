/*
 * Named model group, identified by an XSQName, with int occurrence bounds. Each has check pairs
 * with a getter that returns the concrete all, choice or sequence implementation class rather than
 * an interface.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.XSAllImpl;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.XSChoiceImpl;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.XSQName;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.XSSequenceImpl;

/**
 * Named model group definition.
 */
public interface XSGroup extends XSObject {

	XSQName getName();

	boolean hasAll();

	boolean hasChoice();

	boolean hasSequence();

	XSAllImpl getAll();

	XSChoiceImpl getChoice();

	XSSequenceImpl getSequence();

	int getMinOccurs();

	int getMaxOccurs();
}
