/*
 * Contract for an operator-tree node: it steps with next and exposes its type, its children and a
 * string form.
 */
package com.torvevia.datafederator.wrappers.XML.Engine;

public abstract interface OperatorNode {

	public abstract boolean next();

	public abstract String getNodeType();

	public abstract OperatorNode[] getChildOperatorNodes();

	public abstract String getString();

}
