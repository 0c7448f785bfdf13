/*
 * Shared base for the optimizer's disjunctions, which are ORs of terms. It holds a fixed-size term
 * array and a Vector of plan variables, and subclass constructors fill both through setTerm and
 * doGetVariables. The classification queries (constant binding, equality, equi-join, join side)
 * look at the single term or at every term's left and right expressions. They compare those
 * expressions' variables against the variable lists of two sub-plans. Equality treats the terms as
 * an unordered set, and the order-independent XOR hash is computed on the first hashCode call and
 * then cached. replaceVariables rewrites the variable list and each term in place.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Abstract implementation for Disjunction.
 * Contains protected methods for sub classes.<br>
 * Methods isEquiJoin() and computeSide() are implemented for multiple values of side.
 */
abstract class DisjunctionImpl implements Disjunction {
    // State

    /** Disjunction's hash code. */
    private int hashCode;

    /**
     * Sized once by the constructor; entries stay null until a subclass fills each slot through
     * setTerm, so every index must be set before any query method runs.
     */
    protected final Term[] terms;

    private boolean isHashCodeSet;

    /**
     * Starts as true; DisjunctionNAImpl.extractIntervals returns null when this is false.
     */
    private boolean isTrusted=true;

    /**
     * Subclass constructors append each term's variables in term order without removing repeats,
     * so a variable used by two terms appears twice.
     */
    private final Vector variables;

    //  Access

    @Override
    public final int countTerms() {
        return this.terms.length;
    }

    @Override
    public final Term getTerm(final int aTermIndex) {
        return this.terms[aTermIndex];
    }

    /**
     * Meant for construction; it changes neither the variable list nor the cached hash code.
     */
    protected final void setTerm(final int aTermIndex, final Term aTerm) {
        this.terms[aTermIndex] = aTerm;
    }

    @Override
    public final List getVariables() {
        // Returns the live Vector, so a caller that modifies the list modifies this disjunction's
        // variables.
        return this.variables;
    }

    // Method

    @Override
    public void replaceVariables(final List oldVariables, final List newVariables) {

        // Scan current disjunction variables and substitute the old references
        // with the new ones.
        for (int i = 0; i < this.variables.size(); i++) {
            // Lists pair up by position: the replacement for oldVariables[j] is newVariables[j],
            // so both must be aligned and of equal length.
            final int j = oldVariables.indexOf(this.variables.get(i));
            if (j >= 0) {
                this.variables.set(i, newVariables.get(j));
            }
        }

        // Replace references inside the terms.
        for (int i = 0; i < this.terms.length; i++) {
            // Terms hold their own variable references, so they are rewritten separately from the
            // list above.
            this.terms[i].replaceVariables(oldVariables, newVariables);
        }
    }

    @Override
    public final boolean isConstantBindingRelation() {
        // Every term must be an equality between a constant and a single
        // variable, and that variable must be the same in all terms.
        PlanVariable candidate = null;
        final int nbTerms = countTerms();
        // An empty disjunction is never a constant binding.
        if (nbTerms == 0) {
            return false;
        }

        for (int i = 0; i < nbTerms; i++) {
            final Term singleTerm = getTerm(i);
            if (!singleTerm.isEquality()) {
                return false;
            }
            final Expression leftExpr = singleTerm.getLeftExpression();
            final Expression rightExpr = singleTerm.getRightExpression();

            // Passes only the shapes "constant = x" (0 and 1 variables) or "x = constant" (1 and
            // 0); for example x = y + 1 has 1 and 1 variables and returns false.
            if (((leftExpr.countVariables() != 0) || (rightExpr.countVariables() != 1))
                    && ((leftExpr.countVariables() != 1) || (rightExpr.countVariables() != 0))) {
                return false;
            }

            PlanVariable newCandidate;
            if (leftExpr.countVariables() == 1) {
                newCandidate = leftExpr.getVariable(0);
            } else {
                newCandidate = rightExpr.getVariable(0);
            }

            // The first term fixes the candidate, and later terms must name the same variable, so
            // x = 1 OR x = 2 passes while x = 1 OR y = 2 fails.
            if (candidate == null) {
                candidate = newCandidate;
            } else if (!candidate.equals(newCandidate)) {
                return false;
            }
        }

        return true;

    }

    @Override
    public final boolean isBindingRelation() {
        boolean theResult=false;
        // Only a one-term disjunction qualifies, and the side opposite the bare variable may be
        // any expression.
        if (countTerms() == 1) {
            final Term singleTerm = getTerm(0);
            if (singleTerm.isEquality()) {
                final Expression leftExpression = singleTerm.getLeftExpression();
                final Expression rightExpression = singleTerm.getRightExpression();
                if (leftExpression.isSimpleVariable() || rightExpression.isSimpleVariable()) {
                    theResult = true;
                }
            }
        }
        return theResult;
    }

    @Override
    public final boolean isIsNullTerm() {
      // a=null or null=a
        boolean theResult=false;
        // Same shape test as isBindingRelation, applied to an is-null term.
        if (countTerms() == 1) {
            final Term singleTerm = getTerm(0);
            if (singleTerm.isIsNull()) {
                final Expression leftExpression = singleTerm.getLeftExpression();
                final Expression rightExpression = singleTerm.getRightExpression();
                if (leftExpression.isSimpleVariable() || rightExpression.isSimpleVariable()) {
                    theResult = true;
                }
            }
        }
        return theResult;

    }
    @Override
    public final boolean isInBindingRelation() {
        if (countTerms() == 1) {
            final Term singleTerm = getTerm(0);
            // The answer comes from the analysed expression of the single term's conditional node.
            return singleTerm.getConditionalNode().getAnalysedExpressionNode().isVariableInValues();
        }
        return false;
    }

    @Override
    public boolean isEquality() {
        // Only a single equality term counts; its expressions are not inspected here.
        if (countTerms() != 1) {
            return(false);
        }
        final Term theEJCandidate = getTerm(0);
        if (!theEJCandidate.isEquality()) {
            return(false);
        }
        return(true);
    }

    @Override
    public boolean isSimpleVariableEquality() {
        if (countTerms() != 1) {
            return(false);
        }
        final Term theCandidate = getTerm(0);
        if (!theCandidate.isEquality()) {
            return(false);
        }
        final Expression leftExpression = theCandidate.getLeftExpression();
        final Expression rightExpression = theCandidate.getRightExpression();
        // Both sides must be bare variables, e.g. a.x = b.y but not a.x = b.y + 1.
        if (!leftExpression.isSimpleVariable() || !rightExpression.isSimpleVariable()) {
            return(false);
        }
        return(true);
    }

    @Override
    public boolean isEquiJoin(final List leftSubPlanVars, final List rightSubPlanVars) {
        if (!isEquality()) {
            return(false);
        }
        final Term theEJCandidate = getTerm(0);
        final Expression theLeftExpr = theEJCandidate.getLeftExpression();
        final Expression theRightExpr = theEJCandidate.getRightExpression();
        // for easier management, ignore constants in expressions.
        final int nbVarsLeft = theLeftExpr.countVariables();
        final int nbVarsRight = theRightExpr.countVariables();
        // A side with no variables cannot link two sub-plans, so x = 5 is rejected.
        if (nbVarsLeft == 0 || nbVarsRight == 0) {
            return(false);
        }
        // get first variables (if variable, that's the only one)
        PlanVariable theLeftVar = null;
        PlanVariable theRightVar = null;
        theLeftVar = theLeftExpr.getVariable(0);
        theRightVar = theRightExpr.getVariable(0);
        int indexVars;
        // The first left variable decides the orientation. Example: for a.x = b.y + b.z with
        // leftSubPlanVars {a.x} and rightSubPlanVars {b.y, b.z}, a.x is found on the left and b.y
        // on the right, b.z is then checked against the right list, and the result is true.
        if (leftSubPlanVars.contains(theLeftVar)) {
            if (!(rightSubPlanVars.contains(theRightVar))) {
                return(false);
            }
            // check that the second term variables (if any)
            // belong to the same subtree. If yes, no link
            // with the second subtree.
            for (indexVars = 1; indexVars < nbVarsLeft; indexVars++) {
                if (!leftSubPlanVars.contains(theLeftExpr.getVariable(indexVars))) {
                    return(false);
                }
            }
            for (indexVars = 1; indexVars < nbVarsRight; indexVars++) {
                if (!rightSubPlanVars.contains(theRightExpr.getVariable(indexVars))) {
                    return(false);
                }
            }
        } else {
            // Reversed orientation: the term's left expression must come wholly from the right
            // sub-plan and its right expression wholly from the left one.
            if (!(leftSubPlanVars.contains(theRightVar))) {
                return(false);
            }
            if (!(rightSubPlanVars.contains(theLeftVar))) {
                return(false);
            }
            for (indexVars = 1; indexVars < nbVarsLeft; indexVars++) {
                if (!rightSubPlanVars.contains(theLeftExpr.getVariable(indexVars))) {
                    return(false);
                }
            }
            for (indexVars = 1; indexVars < nbVarsRight; indexVars++) {
                if (!leftSubPlanVars.contains(theRightExpr.getVariable(indexVars))) {
                    return(false);
                }
            }
        }
        return(true);
    }

    @Override
    public boolean appliesOn(final List candidateInputs) {
        // Every disjunction variable must be among the candidates; with no variables the result is
        // true.
        for (int i = 0; i < this.variables.size(); i++) {
            final PlanVariable var = (PlanVariable)this.variables.get(i);
            if (!candidateInputs.contains(var)) {
                return(false);
            }
        }
        return(true);
    }

    @Override
    public boolean isSingleMatchConstraint(final List leftSubPlanVars, final List rightSubPlanVars) {
        if (!isEquiJoin(leftSubPlanVars, rightSubPlanVars)) {
            return(false);
        }
        final Term theEJCandidate = getTerm(0);
        final Expression theLeftExpr = theEJCandidate.getLeftExpression();
        final Expression theRightExpr = theEJCandidate.getRightExpression();
        // Beyond the equi-join test, both sides must be bare variables, so a.x = b.y qualifies but
        // a.x = b.y + 1 does not.
        if (!theLeftExpr.isSimpleVariable() || !theRightExpr.isSimpleVariable()) {
            return(false);
        }
        return(true);
    }
    // -1 neither,
    // 0 left,
    // 1 right,
    // 3 initialized,
    // 2 both,
    @Override
    public int computeSide(final List leftSubPlanVars, final List rightSubPlanVars, final List usedLeft, final List usedRight) {
        // 3 is the start value and is returned unchanged when there are no variables.
        int side = 3;
        PlanVariable var;
        // Each variable found in a sub-plan is also appended to usedLeft or usedRight, even after
        // side has become -1.
        for (int i = 0; i < this.variables.size(); i++) {
            var = (PlanVariable)this.variables.get(i);
            if (leftSubPlanVars.contains(var)) {
                usedLeft.add(var);
                if (side == 3) {
                    side = 0;
                } else if (side == 1) {
                    side = 2;
                }
            } else if (rightSubPlanVars.contains(var)) {
                if (side == 3) {
                    side = 1;
                } else if (side == 0) {
                    side = 2;
                }
                usedRight.add(var);
            } else {
                // -1 is sticky, because later variables test only for 3, 0 or 1. Example:
                // variables [a (left), c (neither), b (right)] give 0, then -1, then -1, while [a
                // (left), b (right)] give 0, then 2.
                side = -1;
            }
        }
        return(side);
    }

    @Override
    public final boolean equals(final Object alter) {

        if (alter == null) {
            return false;
        }

        if (this == alter) {
            return true;
        }
        // Requires an exact class match, so instances of two different subclasses with the same
        // terms are not equal.
        if (getClass().equals(alter.getClass()) == false) {
            return false;
        }
        final DisjunctionImpl alterDisj = (DisjunctionImpl) alter;

        // Rejects early only when both hashes are already cached; otherwise the full term
        // comparison decides.
        if (this.isHashCodeSet && alterDisj.isHashCodeSet && (this.hashCode != alterDisj.hashCode)) {
            return false;
        }

        // Compare the terms as sets, ignoring their order.
        final HashSet thisDisjs = new HashSet(Arrays.asList(this.terms));
        final HashSet alterDisjs = new HashSet(Arrays.asList(alterDisj.terms));
        return thisDisjs.equals(alterDisjs);
    }

    @Override
    public final int hashCode() {
        // Computed on the first call only; later changes to the terms do not alter the returned
        // value.
        if (!this.isHashCodeSet) {
            this.hashCode = computeHashCode();
            this.isHashCodeSet = true;
        }
        return this.hashCode;
    }

    /**
     * Computes the hash code.
     * 
     * @return the hash code.
     */
    private final int computeHashCode() {
        int theResult;
        theResult = getClass().hashCode();
        for (int indexTerms = 0, nbTerms = this.terms.length; indexTerms < nbTerms; indexTerms++) {
            // XOR makes the result independent of term order, matching the set comparison in
            // equals.
            theResult ^= this.terms[indexTerms].hashCode();
        }
        return (theResult);
    }

    protected final Vector doGetVariables() {
        return this.variables;
    }

    // Constructor

    DisjunctionImpl(final int nbOfTerms) {
        // The hash is filled in lazily by hashCode.
        this.isHashCodeSet = false;
        this.variables = new Vector();
        this.terms = new Term[nbOfTerms];
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i< terms.length; i++) {
            if (i>0) {
                sb.append(" OR ");
            }
            sb.append(terms[i]);
        }
        return sb.toString();
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies field references, so the copy shares the terms array and the
            // variables Vector with this instance.
            final DisjunctionImpl theCopy = (DisjunctionImpl) super.clone();
            return theCopy;
        } catch (final CloneNotSupportedException aCNSE) {
            // The checked exception is rethrown as the optimizer's exception type.
            throw new OptimizerException(aCNSE.toString());
        }
    }

    @Override
    public boolean rejectNull() {
        // All the variables of the disjunction must be rejectNull
        boolean rejectNull = false;
        // True only if rejectNull(var) holds for every variable; the loop stops at the first
        // failure, and an empty variable list gives false.
        for (Iterator<PlanVariable> itVar = this.variables.iterator();itVar.hasNext();) {
            PlanVariable var = itVar.next();
            if (!rejectNull(var)) {
                rejectNull = false;
                break;
            } else {
                rejectNull = true;
            }
        }
        return rejectNull;
    }

    @Override
    public boolean rejectNull(PlanVariable var) {
        boolean rejectNull = false;
        // True only if every term rejects nulls of var; with zero terms the result is false.
        for (Iterator<Term> itTerm = Arrays.asList(this.terms).iterator();itTerm.hasNext();) {
            Term term = itTerm.next();
            if (!term.rejectNull(var)) {
                rejectNull = false;
                break;
            } else {
                rejectNull = true;
            }
        }
        return rejectNull;
    }

    @Override
    public boolean isTrusted() {
        return isTrusted;
    }

    @Override
    public void setTrusted(boolean trusted) {
        isTrusted = trusted;
    }

    @Override
    public boolean containsNativeExpression() {
        // True as soon as any term has a native expression on either side.
        for (int i = 0; i < terms.length; i++) {
            if (terms[i].getLeftExpression()
            .containsNativeExpression() || terms[i].getRightExpression().containsNativeExpression()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same scan as containsNativeExpression, looking for function calls instead.
     */
    public boolean containsFunctionCall() {
        for (int i = 0; i < terms.length; i++) {
            if (terms[i].getLeftExpression().containsFunctionCall() || terms[i].getRightExpression().containsFunctionCall()) {
                return true;
            }
        }
        return false;
    }
}
