package com.sap.datafederator.analyzer.tree;

/**
 * OperatorDefinition defines the behavior of an operator definition.
 */
public interface OperatorDefinition {
	
	/**
	 * stringValue returns an internal string representation of the operator 
	 * @return the internal string representation
	 */
	public String stringValue();
	
	/**
	 * Returns a textual UI representation for this operator.
	 */
	public String stringValueUI();
}
