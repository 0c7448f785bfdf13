package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

import java.util.Map;

/**
 * Represents the results of Selection Operations
 */
public interface PredicateOpTree extends SQLOpTree {
	
	/**
	 * Equal to operator
	 * Value : =
	 */
	public static final String EQUALS = "=";
	
	/**
	 * Greater than operator
	 * Value : &gt;
	 */
	public static final String GREATERTHAN = ">";
	
	/**
	 * Lower than operator
	 * Value : &lt;
	 */
	public static final String LOWERTHAN = "<";
	
	/**
	 * Maps each variable to its literal, but only for conditions using the EQUALS comparator;
	 * other conditions are left out.
	 */
	Map getBindVariables();
	
}
