package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * To push down disjunctions, the StarSemiJoin algorithm needs, for each disjunction, a table containing constants
 * values of expressions that are pushed down (into an EvalNode above the combination of D1-sjNode1, ..., Dn-sjNodeN).
 * 
 * <br>
 * For each disjunction, the StarSemiJoin algorithm will use this node to produce the evaluations Ei. These evaluations
 * will be pushed as often as possible (including on indexes of verticalized tables) to reduce the size of the facts
 * tables.
 * 
 */
public interface OneDisjunctionPushInfo {

	/**
	 * How many columns are needed to evaluate the disjunction (with intermediate variables).
	 */
	int getNbEvaluations();

	/**
	 * Returns the ith evaluation variable (the result of the disjunction on a the intermediary results).
	 */
	PlanEvalVariable getEvaluation(int i);

	/**
	 * Takes the same index i as getEvaluation, from 0 to getNbEvaluations() - 1.
	 */
	EvaluationNode getEvaluationNode(int i);

	/**
	 * Returns the node as it was before any duplicateWithNewVariables rewrite kept the original.
	 */
	EvaluationNode getOriginalEvaluationNode(int i);

	/**
	 * Lists the intermediate variables that evaluation i needs before its result can be computed.
	 */
	List getIntermediaryEvalVars(int i);

	/**
	 * Returns the disjunction evaluated by the evaluation nodes.
	 */
	Disjunction getDisjunction();

	/**
	 * Returns the disjunction as it was before rewriting; it only differs from getDisjunction
	 * after a duplicate that kept the original.
	 */
	Disjunction getOriginalDisjunction();

	/**
	 * The list of variables used by the disjunction expressions. ONLY thoses variables needs to be pushed to the
	 * combination node (list contains instances of PlanAtomicVariable).
	 */
	List getInputVariables();

	// Keep only the needed variables in the vector
	List extractNeededVariables(List variables);

	/**
	 * Volatile links on variables are destroyed (but new variables created).
	 * 
	 * @param duplicateVolatileOids
	 *            if false, use the same variable ids than the current OneDisjunctionPushInfo object.
	 */
	OneDisjunctionPushInfo duplicate(boolean duplicateVolatileOids);

	/**
	 * Returns a new instance of OneDisjunctionPushInfo, in which the disjunction expression has been completely
	 * rewritten, with the new <code>inputVariables</code>.
	 * 
	 * @param newInputVariables
	 *            A vector of "n" new variables. The "i"th value of the new vector will replace the "i"th variable of
	 *            the current vector.
	 */
	OneDisjunctionPushInfo duplicateWithNewVariables(boolean keepOriginal, List newInputVariables, List newEvalVariables)
			throws LeSelectException;

	/**
	 * Returns the vector of the evaluation variables that use no variables. This vector is null if no evaluation uses
	 * only constant values (see also {@link #duplicateOnConstantVariables(boolean,List)}).
	 */
	List getConstantEvalVariables();

	/**
	 * Returns the previously duplicated disjunction, but with no input variables. The variables of constantVariables
	 * are assigned the constant values (ConstantExpressions).
	 */
	OneDisjunctionPushInfo duplicateOnConstantVariables(boolean keepOriginal, List constantVariables)
			throws LeSelectException;

}
