/*
 * Holds the plan variables gathered for one CQG node under the FILTER_VARS type, filled by
 * addVariable and printed as comma-separated SQL text.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.binding;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.Set;

/**
 * Annotation that contains used variables (used for filters) for the current
 * AccessNode. It computed from top to bottom of the CQG
 */
public class FilterVariablesAnnotation implements CQGAnnotation {

	private Set<PlanVariable> variables = new TinySet<PlanVariable>();

	public CQGAnnotationType getType() {
		return CQGAnnotationType.FILTER_VARS;
	}

	public String toString() {
		return toXMLString();
	}

	public void addVariable(PlanVariable variable) {
		this.variables.add(variable);
	}

	/**
	 * Returns the backing set itself, so anything a caller adds changes this annotation.
	 */
	public Set<PlanVariable> getVariables() {
		return variables;
	}

	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		for (PlanVariable variable : this.variables) {
			sb.append(variable.toSQLString());
			sb.append(", ");
		}
		// Trims the trailing ", " after the last variable, so a and b give "a, b"; an empty set
		// skips the trim.
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 2);
		}

		return sb.toString();
	}
}
