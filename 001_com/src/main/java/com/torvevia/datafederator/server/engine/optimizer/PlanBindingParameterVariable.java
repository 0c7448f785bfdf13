package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Variable, which is fed by a binding parameter from a prepared statement.
 */
public interface PlanBindingParameterVariable extends PlanVariable {

	String getParameterName();

	/**
	 * Column position of the parameter in the query node's metadata.
	 */
	int getIndex();
}
