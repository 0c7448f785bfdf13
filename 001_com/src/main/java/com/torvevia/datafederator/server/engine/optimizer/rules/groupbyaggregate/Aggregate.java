package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

/**
 * An oriented pair of an aggregate function and an input to this aggregate
 * function. An aggregate is made of at least two parts : an input variable on
 * which the local root to which the aggregate annotation belongs works
 * (produces for each event of it a different value) and the aggregate function
 * (sum, max, avg, etc.) which specifies how values computed by the input site
 * are merged for each group of input tuples.
 *  
 */
public class Aggregate {

	/**
	 * Identity of an aggregate within an annotation is the pair (function, distinct flag); the
	 * input variable is keyed separately by the owning annotation.
	 */
	PlanVariable aggregateInput;

	/**
	 * Integer code understood by AggregateFunction; no range check is made here, so an unknown
	 * code only surfaces when AggregateFunction.getName or isDuplicateSensitive is called on it.
	 */
	int aggregateFunction;

	boolean aggregateWithDistinct;

	/**
	 * Instantiates an Aggregate
	 * 
	 * @param input
	 *            the locally-executed variable which provides the input values
	 *            for <tt>aggregateFunction</tt>
	 * @param function
	 *            the aggregate function (see AggregateFunction for possible
	 *            values)
	 * @param withDistinct
	 *            true if the function is evaluated with distinct processing
	 */
	public Aggregate(PlanVariable input, int function, boolean withDistinct) {
		// The input is stored as given, including null; annotations later compare inputs with
		// equals, so a null input would fail there rather than here.
		aggregateInput = input;
		aggregateFunction = function;
		aggregateWithDistinct = withDistinct;
	}

	/**
	 * @return the aggregateInput
	 */
	public PlanVariable getAggregateInput() {
		return aggregateInput;
	}

	/**
	 * @return the aggregateFunction
	 */
	public int getAggregateFunction() {
		return aggregateFunction;
	}

	/**
	 * @return whether the function is evaluated with distinct processing
	 */
	public boolean isAggregateWithDistinct() {
		return aggregateWithDistinct;
	}
}
