/*
 * Holds one semi-join between a fact node and a cache-reference dimension: the join keys of each
 * side and a maximum cardinality. addKeys appends one key to each side at once, so the two arrays
 * returned by the getters stay the same length. Position i of the fact keys matches position i of
 * the dimension keys.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;

public class SemiJoinImpl {
	private PlanNodeImpl fact;
	private CacheReferenceNodeImpl dim;
	private List<PlanVariable> factKeys = new ArrayList<PlanVariable>();
	private List<PlanCacheReferenceVariable> dimKeys = new ArrayList<PlanCacheReferenceVariable>();
	/**
	 * Stays 0 until setMaxCardinality is called.
	 */
	private int maxCardinality;
	
	public void setFact(PlanNodeImpl fact) {
		this.fact = fact;
	}
	
	public void setDim(CacheReferenceNodeImpl dim) {
		this.dim = dim;
	}
	
	public PlanNodeImpl getFact() {
		return fact;
	}
	
	public CacheReferenceNodeImpl getDimension() {
		return dim;
	}

	public PlanVariable[] getFactKeys() {
		// Returns a new array on each call, so changing the array does not alter the stored key
		// list.
		return factKeys.toArray(new PlanVariable[factKeys.size()]);
	}
	
	public PlanCacheReferenceVariable[] getDimKeys() {
		return dimKeys.toArray(new PlanCacheReferenceVariable[dimKeys.size()]);
	}
	
	public void addKeys(PlanVariable factKey, PlanCacheReferenceVariable dimKey) {
		factKeys.add(factKey);
		dimKeys.add(dimKey);
	}
	
	/**
	 * @param maxCardinality The maxCardinality to set.
	 */
	public void setMaxCardinality(int maxCardinality) {
		this.maxCardinality = maxCardinality;
	}

	/**
	 * @return Returns the maxCardinality.
	 */
	public int getMaxCardinality() {
		return maxCardinality;
	}
	
}
