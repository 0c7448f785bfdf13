/*
 * Records what one semi-join filters: for each fact-side variable dependency, the leaf
 * dependencies it is filtered by, the distinct-value count used for it, and the IDs of the nodes
 * that created those leaves. The constructor derives the creator IDs from the dependency map, so
 * the two maps share the same keys.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.ui;

import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependency;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SemiJoinInfo {

	private Map<VariableDependency, TinySet<VariableDependency>> variableDependencyMap;

	private Map<VariableDependency, TinySet<Integer>> operatorDependencyMap;

	private Map<VariableDependency, Long> cardinalityDependencyMap;

	/**
	 * Both maps are kept by reference, so the caller's later changes show through the getters. The
	 * operator map is built only here, though, so it does not follow such changes. For example, a
	 * key whose set holds dependencies created by nodes 3 and 7 maps to {3, 7}.
	 */
	public SemiJoinInfo(Map<VariableDependency, TinySet<VariableDependency>> variableDependencyMap,
			Map<VariableDependency, Long> varCardinalities) {
		this.variableDependencyMap = variableDependencyMap;
		this.cardinalityDependencyMap = varCardinalities;
		this.operatorDependencyMap = new HashMap<VariableDependency, TinySet<Integer>>();
		Set<Map.Entry<VariableDependency, TinySet<VariableDependency>>> entries = variableDependencyMap.entrySet();
		for (Map.Entry<VariableDependency, TinySet<VariableDependency>> entry : entries) {
			TinySet<Integer> operators = computeOperator(entry.getValue());
			operatorDependencyMap.put(entry.getKey(), operators);
		}

	}

	public Map<VariableDependency, TinySet<VariableDependency>> getVariableDependencyMap() {
		return variableDependencyMap;
	}

	public Map<VariableDependency, TinySet<Integer>> getOperatorDependencyMap() {
		return operatorDependencyMap;
	}

	public Map<VariableDependency, Long> getCardinalityDependencyMap() {
		return cardinalityDependencyMap;
	}

	private TinySet<Integer> computeOperator(TinySet<VariableDependency> vars) {
		TinySet<Integer> operators = new TinySet<Integer>();
		for (VariableDependency var : vars) {
			operators.add(var.getCreator().getID());
		}
		return operators;
	}

}
