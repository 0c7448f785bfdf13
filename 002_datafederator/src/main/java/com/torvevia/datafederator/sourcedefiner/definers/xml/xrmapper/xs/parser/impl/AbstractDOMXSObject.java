/*
 * Base for schema objects backed by a DOM node; the package-private constructor stores the node
 * for subclasses.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import org.w3c.dom.Node;

public abstract class AbstractDOMXSObject {

	protected Node node;

	AbstractDOMXSObject(Node pNode) {
		this.node = pNode;
	}

}
