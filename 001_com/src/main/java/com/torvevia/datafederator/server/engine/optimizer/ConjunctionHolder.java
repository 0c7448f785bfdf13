package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * A {@link Conjunction} is a conjunction of {@link Disjunction}s, that does not contain visible quantifiers
 * (see the documentation of {@link Quantifier}), and the predicates nested in it are linking tables 
 * which are ranging in a single quantifier scope.
 * The {@link ConjunctionHolder} interface is implemented by nodes that contain a conjunction
 */
public interface ConjunctionHolder {
	/**
	 * Get the {@link Disjunction} at the given index
	 * @param i
	 * @return the {@link Disjunction} at the given index
	 */
	Disjunction getDisjunction( int i ) ;
	
	/**
	 * Get the variables of a {@link Disjunction}
	 * @param i index of the disjunction
	 * @return the variables of the {@link Disjunction} whose index is <code>i</code>
	 */
	List getExprVariables( int i ) ;
	
	/**
	 * Number of {@link Disjunction}s in this conjunction
	 * @return the number of {@link Disjunction}s in this conjunction
	 */
	int countDisjunctions() ;
	
	/**
	 * Add a {@link Disjunction}.
	 * @param disjunction the {@link Disjunction} to add
	 * @return <code>true</code> if the disjunction was added, else <code>false</code>
	 * @throws LeSelectException
	 */
	boolean addDisjunction( final Disjunction disjunction ) throws LeSelectException ;
	
	/**
	 * Remove the {@link Disjunction} from this predicate.
	 * @param disjunction the {@link Disjunction} to remove.
	 * @return true if the disjunction was actually in the conjunction, and removed.
	 * @throws LeSelectException
	 */
	boolean removeDisjunction( final Disjunction disjunction ) throws LeSelectException ;
}
