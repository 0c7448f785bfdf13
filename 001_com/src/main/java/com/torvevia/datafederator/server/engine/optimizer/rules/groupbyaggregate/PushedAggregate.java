package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

/**
 * Captures information about a pushed aggregation on a cqgnode. It adds to the basic
 * {@link Aggregate} definition a new output variable.
 * 
 *  
 */
public class PushedAggregate extends Aggregate {

	// The variable which carries the result of the pushed aggregation
	PlanVariable newAggregateVariable;

	/**
	 * @param input
	 *            the aggregated variable
	 * @param newAggregateVariable
	 *            the variable obtained by merging the values of
	 *            <tt>input</tt> according to <tt>function</tt>
	 * @param function
	 *            the aggregate function
	 * @param withDistinct
	 *            true if the function is evaluated with distinct processing
	 */
	public PushedAggregate(PlanVariable input, PlanVariable newAggregateVariable,
			int function, boolean	withDistinct) {
		// Function, distinct flag and input keep the semantics of Aggregate, so lookups by
		// (function, distinct) still apply.
		super(input, function, withDistinct);

		// Holds the column produced at the pushed site, which upper operators read instead of the
		// original input.
		this.newAggregateVariable = newAggregateVariable;
	}

	/**
	 * @return the newAggregateVariable
	 */
	public PlanVariable getNewAggregateVariable() {
		return newAggregateVariable;
	}
}
