/*
 * Holds, for one plan node, the set of plan variables that need symmetric reduction, tagged with
 * the SJ_NEEDREDUCVARS annotation type. It is either built empty and filled through addVariable,
 * or seeded from a parent node's set.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.Set;

/**
 * This annotation registers all join variables that we need to reduce symetrically. 
 */
public class JoinVariablesAnnotation implements CQGAnnotation {

	private Set<PlanVariable> variables = new TinySet<PlanVariable>();
	
	public JoinVariablesAnnotation() {
	}
	
	public void addVariable(PlanVariable variable) {
		variables.add(variable);
	}
	
	/**
	 * Returns the backing set itself, so a caller that edits it changes this annotation.
	 */
	public Set<PlanVariable> getVariables() {
		return variables;
	}
	
	/**
	 * Copies the parent's elements into this annotation's own set, so later additions here leave
	 * the parent's set unchanged.
	 */
	public JoinVariablesAnnotation(Set<PlanVariable> parentVars) {
		super();
		variables.addAll(parentVars);
	}

	@Override
	public CQGAnnotationType getType() {
		return CQGAnnotationType.SJ_NEEDREDUCVARS;
	}

	public boolean isEmpty() {
		return !(variables.size() != 0);
	}

	@Override
	public String toXMLString() {
		return null;
	}
	
	@Override
	public String toString() {
		return variables.toString();
	}

}
