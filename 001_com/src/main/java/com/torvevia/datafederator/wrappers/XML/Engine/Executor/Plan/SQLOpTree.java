package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.util.List;

/**
 * Main type for XmlWrapper physical query QueryPlan nodes
 */
public interface SQLOpTree {
	/**
	 * Returns the operation type of the node; this is set during object initialization and cannot be changed
	 * @return operation type
	 */
	String getType();
	
	/**
	 * Adds a node as a child (producer) of this node
	 * @param child SQLOpTree reference to new child
	 */
	void addChild (SQLOpTree child);
	
	/**
	 * Cleans up children, for dispose
	 */
	void clearChildren();
	
	/**
	 * Get all children of this node
	 * @return list of children
	 */
	List getChildren ();
	
	/**
	 * Opens resources needed by this node
	 * @throws XMLException
	 */
	void open () throws XMLException;
	
	/**
	 * Returns the next tuple (as a java Object) from this QueryPlan node or null if no more are available
	 * @return tuple or null
	 * @throws XMLException
	 */
	XTuple next () throws XMLException;
	
	/**
	 * Close and clean resources open by this QueryPlan node
	 */
	void close ();

}
