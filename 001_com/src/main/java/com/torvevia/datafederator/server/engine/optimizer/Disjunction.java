package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

public interface Disjunction {

    /**
     * duplicate the disjunction
     * 
     * @return The duplicated disjunction
     * @throws LeSelectException in case of failure
     */
    public abstract Disjunction duplicate() throws LeSelectException;

    /**
     * return the number of terms in the disjunction
     * 
     * @return number of disjuncts
     */
    public abstract int countTerms();

    /**
     * get ith term
     * 
     * @param i indice of term to be returned
     * @return The i'th Term
     */
    public abstract Term getTerm(int i);

    /**
     * return variables <i>logically </i> referenced in the term that means
     * variables we must get value to evaluate
     * 
     * @return The variables referenced by the disjuncts
     */
    public abstract List<PlanVariable> getVariables();

    /**
     * replaces all occurences of the variables in replaceInThisVector by their counterparts in toTheseVariables
     * 
     * @param replaceInThisVector
     * @param toTheseVariables
     */
    public abstract void replaceVariables(List replaceInThisVector, List toTheseVariables);

    /**
     * disjunctions are equal if they have same terms
     * 
     * @param anotherObject
     * @return true if disjunction equal to anotherObject, false otherwise
     */
    public abstract boolean equals(Object anotherObject);

    /**
     * Must stay consistent with equals, which compares the terms.
     */
    public abstract int hashCode();

    /**
     * return an <code>ExpressionTree</code> representation of the disjunction
     * 
     * @param leftCorrispondingColumn
     * @param rightCorrespondingColumn
     * @return An ExpressionTree relevant of the disjuntion
     * @throws LeSelectException in case of failure
     */
    public abstract ExpressionTree toExpressionTree(int[][] leftCorrispondingColumn, int[][] rightCorrespondingColumn)
            throws LeSelectException;

    /**
     * generates a new Conjunction equivalent to this disjunction
     * 
     * @return The new Conjunction
     */
    public abstract Conjunction toConjunction() throws LeSelectException;

    /** return true if disjunction is XIn xi(lv,rv) */
    public abstract boolean isBindingRelation();

    public abstract boolean isIsNullTerm();

    /** return true if disjunction is XIn xi(X(), array[]) */
    public abstract boolean isInBindingRelation();

    /** return true if disjunction is XIn xi(anyVar, constant) with anyVar def anywhere in PlanTree, except children */
    public abstract boolean isConstantBindingRelation();

    /**
     * return true if disjunction is parametrized (contains parameter)
     * 
     * @return true if disjunction is parametrized, false otherwise
     */
    public abstract boolean isParametrized();

    /**
     * returns true if disjunction is equivalent to an equality comparison
     * 
     * @return true if equality, false otherwise
     */
    public abstract boolean isEquality();

    /**
     * returns true if disjunction is equivalent to a comparison between two variables
     * 
     * @return true if two variables, false otherwise
     */
    public abstract boolean isSimpleVariableEquality();

    /**
     * Checks whether the disjunction is an equality between a column of the left side and a column
     * of the right side, under the given column correspondences.
     */
    public abstract boolean isEquiJoin(
            List leftColinputColumnCorrespondance,
            List rightCorrespondingColumn);

    public abstract boolean isSingleMatchConstraint(
            List leftColinputColumnCorrespondance,
            List rightCorrespondingColumn);

    /**
     * Returns which input side the disjunction can be evaluated on, given the variables that can
     * be mapped to the left and to the right.
     */
    public abstract int computeSide(
            List isMapableToLeftvars,
            List isMapableToRightvars,
            List leftColinputColumnCorrespondance,
            List rightColinputColumnCorrespondance);

    /**
     * A disjunction applies on a PlanVector if "the variables in the disjunction are a subset of the variables in the
     * PlanVector".
     * 
     * @param planVariables The PlanVector that possibly applies
     * @return true if disjunction applies on plan vector, false otherwise
     */
    public abstract boolean appliesOn(List planVariables);

    public abstract String toString();

    public abstract ExpressionTreeFactory getExpressionTreeFactory();

    /**
     * Checks whether the disjunction can be true given the listed variables.
     */
    public abstract boolean isSatisfiable(List variables) throws LeSelectException;

    /**
     * create a new Disjunction created by merging two disjunctions using a OR (unique disjunctions)
     * 
     * @param disjunction
     * @return new disjunction resulting of the OR between the two disjunctions.
     */
    public abstract Disjunction merge(Disjunction disjunction);

    /**
     * Extract the intervals corresponding to the disjunction<br>
     * If the disjunction equation is not an interval, then it returns null
     * 
     * @return Intervals the disjunction intervals
     */
    public abstract Intervals extractIntervals();

    /**
     * Computes the set of values which are not concerned by this disjunction. The set is supposed once for all as the
     * full list of available values (this means for example that the negative values are not accounted in the set). The
     * set returned is composed of one "not empty, not null, intervals" if the disjunction is well ordered, else it is
     * composed of several "occurence set" of "not empty, not null" values in this case
     * 
     * @return rest of Intervals
     */
    public abstract Intervals extractUntrustedIntervals();

    /**
     * Tells whether the disjunction rejects null values.
     * 
     * @return true if null values are rejected
     */
    public abstract boolean rejectNull();

    /**
     * Tells whether the disjunction rejects null values of <code>variable</code>.
     * 
     * @return true if null values of the variable are rejected
     */
    public abstract boolean rejectNull(PlanVariable variable);

    /**
     * eliminateTerms. Remove from the disjunction the indicated terms. Return null if
     * term[0]. If all the terms are to remove the return null. This implementation assume that the term is common to
     * the disjunction and not a virtual defined one (because of previous eliminateTerms). So this method must be
     * implements by the disjunction or by its terms (that underline the previous hypothesis).
     * 
     * @param term The terms TBE EVALUATE.. USED FOR NULL-REJECTING
     * @return The new Disjunction
     */
    public abstract Disjunction eliminateTerms(List term);

    /**
     * getDisjEvalGroupInputVariables.
     * 
     * @param evalVariables The origins of the disjuncts
     * @return the variables referenced by the disjunction which are defined in the eval group TBE that must be included
     *         into the EvalGroup TBE
     */
    public abstract List getDisjEvalGroupInputVariables(List evalVariables);

    /**
     * Returns true if the disjunction contains an empty String in one of its terms.
     * 
     * @return true if it contains empty String, false otherwise
     */
    public abstract boolean containsEmptyString();

    /**
     * returns a string version of the disjunction to put in an annotation. uses the planTree temporary IDs of the
     * variables to generate a unique disjunction string.
     * 
     * @return The disjunction in text format with unique IDs
     */
    public abstract String toAnnotationString();

    /**
     * produces representation of this disjunction for debug purpose
     * 
     * @return SQL representation of the disjunction
     */
    public abstract String toSQLString();

    /**
     * Accessor for {@link Disjunction#isAdditional}
     * 
     * @return true if the disjunction is additional, false otherwise
     */
    public abstract boolean isAdditional();

    /**
     * Setter for {@link Disjunction#isAdditional}
     * 
     * @param isAdditional
     */
    public abstract void setAdditional(boolean isAdditional);

    /*******************************************************************************************************************
     * trusted portion To know if this disjunction represents a group of constants. * Disjunctions origined from
     * partitionning are trusted * Disjunctions containing database datas are not trusted
     ******************************************************************************************************************/

    public abstract boolean isTrusted();

    public abstract void setTrusted(boolean isTrusted);

    /**
     * Tells whether any term holds a native expression.
     */
    public abstract boolean containsNativeExpression();

}
