package com.torvevia.datafederator.server.engine.parsers.dml;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.analyser.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder class for function data, used during parsing
 * 
 */
class FunctionHolder {
	private String name;

	private List arguments = new ArrayList();

	private boolean distinctFlag = false;

	private boolean starFlag = false;

	FunctionHolder(String name) {
		this.name = name;
	}

	void addArgument(Node node) {
		arguments.add(node);
	}

	String getName() {
		return this.name;
	}

	int getArgumentsCount() {
		return arguments.size();
	}

	Node getArgument(int index) {
		return (Node) arguments.get(index);
	}

	void setDistinctFlag(boolean distinctFlag) {
		this.distinctFlag = distinctFlag;
	}

	boolean getDistinctFlag() {
		return this.distinctFlag;
	}

	void setStarFlag(boolean starFlag) {
		this.starFlag = starFlag;
	}

	boolean getStarFlag() {
		return this.starFlag;
	}

	/**
	 * Returns true when no '*' argument is present. Otherwise '*' must be the only argument of a
	 * type-2 function, without DISTINCT.
	 */
	boolean checkStar() {
		if (!getStarFlag()) {
			return true;
		}
		// '*' is only accepted as the single argument of function type 2
		if (arguments.size() != 1
				|| AggregateFunction.getFunctionType(this.name) != 2) {
			return false;
		}
		if (getDistinctFlag()) {
			// DISTINCT combined with '*' is rejected
			return false;
		}
		return true;
	}

	/**
	 * DISTINCT passes only on names that AggregateFunction recognises as aggregates; without
	 * DISTINCT the check always passes.
	 */
	boolean checkDistinctAggregate() {
		if (!getDistinctFlag()) {
			return true;
		}
		// -1 means the name is not an aggregate function
		if (AggregateFunction.getFunctionType(this.name) == -1) {
			return false;
		}
		return true;
	}

}
