package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * A {@link Conjunction} is a conjunction of {@link Disjunction}s, that
 * does not contain visible quantifiers (see the documentation of {@link Quantifier}),
 * and the predicates nested in it are linking tables 
 * which are ranging in a single quantifier scope.
 * <p>
 * As joins and selections predicates are now treated the same way, a {@link Conjunction} 
 * is generally found in a {@link BindJoinNode} or in a {@link SelectNode}).
 * <p>
 *
 */
public interface Conjunction extends Cloneable
{
	/**
	 * Number of {@link Disjunction}s
	 *
	 * @return the number of disjunction
	 */
	int countDisjunctions();

	/**
	 * Get the {@link Disjunction} at the given index
	 *
	 * @param i
	 */
	Disjunction getDisjunction(int i);

	/**
	 * Add a {@link Disjunction}.
	 *
	 * @return true if the disjunction was added, else false.
	 * @throws LeSelectException
	 */
	boolean addDisjunction(Disjunction disjunction) throws LeSelectException;

	/**
	 * Remove a disjunction of this conjunction.
	 *
	 * @param disjunction
	 *            Disjunction to remove
	 * @return true if the disjunction is found and is removed, else false (if
	 *         the disjunction is not in this conjunction).
	 */
	boolean removeDisjunction(Disjunction disjunction);

	/**
	 * Get the variables defined in the disjunctions.
	 *
	 * @return a list of variables
	 */
	List getVariables();

	/**
	 * Clone a {@link Conjunction}.
	 *
	 * @return a Conjuction object
	 */
	Object clone();

	/**
	 * Equality test for two {@link Conjunction}.
	 *
	 * @param obj
	 *            Object to test the equality
	 * @return true or false
	 */
	boolean equals(Object obj);
	
 	/**
 	 * Declared alongside equals so that equal conjunctions also return equal hashes, as hash-based
 	 * collections require.
 	 */
 	int hashCode();

	/**
	 * When building and evaluating a query plan, all the conjunction of
	 * a boolean expression tree are turned into {@link QueryPlan}s
	 * to be executed.
	 *
	 * @param leftColumnMapVariable
	 *            identifiers of the left-side result-set to be available
	 * @param rightColumnMapVariable
	 *            identifiers of the right-side result-set to be available
	 * @return the {@link ExpressionTree}
	 * @throws LeSelectException
	 */
	ExpressionTree toExpressionTree(final int[][][] leftColumnMapVariable,
			final int[][][] rightColumnMapVariable) throws LeSelectException;

	/**
	 * Check if a predicate (i.e. a conjunction of predicate) is satisfiable.
	 *
	 * Note that we need that the quality sets be complete over the conjunction.
	 *
	 * @return true if satisfiable.
	 */
	boolean isSatisfiable(final List variables) throws LeSelectException;

	/**
	 * Get extended selections for a conjunction.
	 *
	 * @return a list of PlanExtendedSelections
	 * @throws LeSelectException
	 */
	List computeExtendedSelections() throws LeSelectException;

	/**
	 * Get the list of variables that cannot contain a 'null' value, based on
	 * conjunction.
	 *
	 * @return a list of variables
	 */
	List getNullRejectedVariables();

	/**
	 * Search for ISNULL predicate on a NULL REJECTED variable. This predicates
	 * cannot be satisfied => replace the associated disjunction by FALSE.
	 *
	 * @return false if a FALSE predicate have been found.
	 */
	boolean eliminateIsNullPredicates(List vars) throws LeSelectException;

	/**
	 * Returns the disjunctions that have the form "var = var"
	 */
	List getSimpleVariableEqualityPredicates();

	/**
	 * Enrich an equiSet with any variable such as usable in the expression of
	 * which this conjunction is part.
	 *
	 * @param equiSet
	 *            equivalence class to enrich
	 */
	void enrichEquiSet(VariableQuotientSet equiSet);

	String toSQLString() ;

}
