package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Bind join variable defined on the plan
 *
 */
public interface PlanBindJoinVariable extends PlanVariable, Cloneable {
	
	/**
	 * May be null; when it is, the variable is not a bind-join key.
	 */
	PlanVariable getLeftVariable();

	PlanVariable getRightVariable();
	
	boolean isBJKey();
	
	int hashCode();  /* better check this as default implementation is not specific enough */
	
	boolean equals(Object alter);  /* better check this as default implementation is not specific enough */
	
	Object clone();  /* better check this as default implementation is not specific enough */
} // END : PlanBindJoinVariable
