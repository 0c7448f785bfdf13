/*
 * Concrete disjunction whose terms are TermNAImpl instances, built either from one OR group of a
 * parsed Condition or from a list of existing terms. Each term wraps a ConditionalNode, and those
 * nodes feed expression-tree building through the stored ExpressionTreeFactory, interval
 * extraction and the empty-string and parameter checks. Both constructors fill the inherited term
 * array and variable list. The methods that derive a new disjunction (duplicate, merge,
 * eliminateTerms) go through the list constructor, so the result collects its variables afresh
 * from its terms. Of these, only duplicate carries over the isAdditional flag.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Disjunction implementation built from TermNAImpl terms.
 */
public final class DisjunctionNAImpl extends DisjunctionImpl {

    // State
    private boolean isAdditional=false;

    /**
     * Handed on to every disjunction derived from this one and to the ConjunctionNAImpl built by
     * toConjunction.
     */
    private final ExpressionTreeFactory expressionTreeFactory;

    // Access

    @Override
    public ExpressionTreeFactory getExpressionTreeFactory() {
        return(this.expressionTreeFactory);
    }

    @Override
    public ExpressionTree toExpressionTree(final int[][] leftIndexes, final int[][] rightIndexes)
            throws LeSelectException {
        // The conditional nodes are passed in term order, and both index arrays are forwarded
        // unchanged.
        return this.expressionTreeFactory.createDisjunctionET(getConditionalNodes(), leftIndexes, rightIndexes);
    }

    public ConditionalNode[] getConditionalNodes() {

        final int nbTerms = countTerms();

        final ConditionalNode[] theResult = new ConditionalNode[nbTerms];

        for (int indexTerms = 0; indexTerms < nbTerms; ++indexTerms) {
            // The cast throws ClassCastException if a term is not a TermNAImpl.
            theResult[indexTerms] = ((TermNAImpl) getTerm(indexTerms)).getConditionalNode();
        }

        return theResult;
    }

    // Method

    @Override
    public Conjunction toConjunction() throws LeSelectException {
        // The new conjunction receives this same instance, not a copy.
        final Conjunction theResult = new ConjunctionNAImpl(this.expressionTreeFactory);
        theResult.addDisjunction(this);
        return theResult;
    }

    // Constructor

    DisjunctionNAImpl(final Object origin, final Condition theCondition, final int indexDisjunction,
            final ExpressionTreeFactory anETF, final PlanTree planTree) throws LeSelectException {
        // The term count of this OR group sizes the array before any term is created.
        super(theCondition.getDisjunctsCount(indexDisjunction));
        this.expressionTreeFactory = anETF;
        final Vector theVariables = doGetVariables();
        for (int indexTerms = 0, nbTerms = countTerms(); indexTerms < nbTerms; indexTerms++) {
            final TermNAImpl theTerm = new TermNAImpl(origin, theCondition.getConditionalNode(indexDisjunction,
                    indexTerms), anETF, planTree);
            setTerm(indexTerms, theTerm);
            // Variables are appended term by term without removing repeats.
            theVariables.addAll(theTerm.getVariables());
        }
    }

    /**
     * DisjunctionNAImpl constructor.
     * 
     * @param terms List of terms: TermNAImpl[]
     * @param anETF DisjunctionNAImpl expressionTreeFactory
     */
    public DisjunctionNAImpl(final List terms, final ExpressionTreeFactory anETF) {
        super(terms.size());
        this.expressionTreeFactory = anETF;
        final Vector theVariables = doGetVariables();
        for (int i = 0; i < terms.size(); i++) {
            // The cast rejects terms of any other type with ClassCastException.
            final Term theTerm = (TermNAImpl) terms.get(i);
            setTerm(i, theTerm);
            theVariables.addAll(theTerm.getVariables());
        }
    }

    @Override
    public Disjunction duplicate() throws LeSelectException {
        final int nbTerms = this.countTerms();
        final ArrayList terms = new ArrayList(nbTerms);
        for (int i = 0; i < nbTerms; i++) {
            // Each term is duplicated, so the copy shares no term objects with this one.
            final Term newTerm = this.getTerm(i).duplicate();
            terms.add(newTerm);
        }
        final DisjunctionNAImpl theDuplicate = new DisjunctionNAImpl(terms, this.expressionTreeFactory);
        // isAdditional is the only flag copied; the new instance computes its own hash when first
        // asked.
        theDuplicate.setAdditional(this.isAdditional);
        return theDuplicate;
    }

    @Override
    public final Object clone() {
        return (DisjunctionNAImpl) super.clone();
    }

    /**
     * Returns false only if none of its terms can be satisfied.
     * @param inputVars the available input variables
     * @return true if at least one term is potentially satisfiable
     */
    @Override
    public boolean isSatisfiable(final List inputVars)
    throws LeSelectException  {
        int notSatisfiable = 0;
        for (int i = 0; i < countTerms(); i++) {
            final Term term = getTerm(i);
            if (!term.isSatisfiable(inputVars)) {
                notSatisfiable++;
            }
        }
        // The result is false only when every term fails; e.g. one unsatisfiable term out of three
        // still gives true, and an empty disjunction gives false because 0 equals 0.
        if (notSatisfiable == countTerms()) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns in a new DisjunctionNAImpl the terms of this and alter,
     * in this order.
     * @param alter the disjunction to merge with
     * @return the merged disjunction
     */
    @Override
    public Disjunction merge(final Disjunction alter) {
        final List newTerms = new ArrayList();
        for (int i = 0; i < countTerms(); i++) {
            // Term objects are shared with both source disjunctions, not duplicated.
            newTerms.add(getTerm(i));
        }
        for (int i = 0; i < alter.countTerms(); i++) {
            newTerms.add(alter.getTerm(i));
        }
        // The result starts with isAdditional false and trusted true from the field defaults.
        DisjunctionNAImpl res = new DisjunctionNAImpl(newTerms, expressionTreeFactory);
        return res;
    }
    
    /**
     * Collects the intervals of all terms; null if the disjunction is not
     * trusted or a term has no intervals.
     */
    @Override
    public Intervals extractIntervals() {
        if (!isTrusted()) {
            return null;
        }
        ConditionalNode[] orNodes = getConditionalNodes();
        Intervals intervals = new Intervals();
        for (int i = 0; i < orNodes.length; i++) {
            Intervals orNodeIntervals = orNodes[i].getIntervals();
            // A single term without intervals makes the whole disjunction's intervals unknown.
            if (orNodeIntervals == null) {
                intervals = null;
                return null;
            }
            intervals.add(orNodeIntervals);
            intervals.add(orNodeIntervals);
        }
        return intervals;
    }
    
    /**
     * Collects the intervals of all terms regardless of trust; null if a
     * term has no intervals.
     */
    @Override
    public Intervals extractUntrustedIntervals() {

        // Same collection as extractIntervals, but without the trust check.
        ConditionalNode[] orNodes = getConditionalNodes();
        Intervals intervals = new Intervals();
        for (int i = 0; i < orNodes.length; i++) {
            Intervals orNodeIntervals = orNodes[i].getIntervals();
            if (orNodeIntervals == null) {
                intervals = null;
                return null;
            }
            intervals.add(orNodeIntervals);
            intervals.add(orNodeIntervals);
        }
        return intervals;
    }
    /**
     * Reduces the disjunction
     * 
     *          @pre All the variables in nullRejectedVars is not null
     * 
     * @param nullRejectedVars variables known to be not null
     * @return the reduced disjunction, or null if no term was removed
     */
    @Override
    public Disjunction eliminateTerms(final List nullRejectedVars) {
        final List newTerms = new ArrayList();
        boolean hasOneNotSatisfiable = false;
        for (int i = 0; i < countTerms(); i++) {
            // A term is kept only if it can still hold when the given variables are not null.
            if (getTerm(i).isSatisfiableOnNotNullVars(nullRejectedVars)) {
                newTerms.add(getTerm(i));
            } else {
                hasOneNotSatisfiable = true;
            }
        }
        // If every term was dropped, the result has zero terms; if none was dropped, null tells
        // the caller nothing changed.
        if (hasOneNotSatisfiable) {
            return new DisjunctionNAImpl(newTerms, this.expressionTreeFactory);
        }
        return null;
    }

    @Override
    public List getDisjEvalGroupInputVariables(final List evalVariables) {
        // A copy of the disjunction's variables, so addAll below leaves the disjunction unchanged.
        final List inputVars = new ArrayList(getVariables());
        for (int evI = 0; evI < evalVariables.size(); evI++) {
            final PlanEvalVariable evalVar = (PlanEvalVariable) evalVariables.get(evI);
            // inputVars grows inside this loop, so a later eval variable can match a variable
            // added for an earlier one, which makes the order of evalVariables matter.
            final PlanVariable searchVar = evalVar.searchEqualVariable(inputVars);
            if (searchVar!=null) {
                inputVars.addAll(evalVar.getExpression().getVariables());
            }
        }
        return inputVars;
    }

    @Override
    public boolean containsEmptyString() {
        final ConditionalNode[] nodes = getConditionalNodes();
        for (int i = 0; i < nodes.length; i++) {
            // True as soon as the analysed expression of any term reports one.
            if (nodes[i].getAnalysedExpressionNode().containsEmptyString()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isParametrized(){
        final ConditionalNode[] nodes = getConditionalNodes();
        for (int i = 0; i < nodes.length; i++) {
            final AnalysedExpressionNode anNode = nodes[i].getAnalysedExpressionNode();
            if (anNode.isParametrized()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAdditional() {
        return isAdditional;
    }

    @Override
    public void setAdditional(final boolean isAdditional) {
        this.isAdditional = isAdditional;
    }

    @Override
    public String toAnnotationString() {
        final StringBuffer sb = new StringBuffer();
        final List variables = getVariables();
        final List vartoPrint = new ArrayList();
        for (int j = 0; j < variables.size(); j++) {
            final PlanVariable var = (PlanVariable) variables.get(j);
            // Only eval variables are printed: one whose expression has no variables is listed
            // itself, otherwise its expression's variable list is added as one nested element.
            if (var instanceof PlanEvalVariable) {
                final PlanEvalVariable eval = (PlanEvalVariable)var;
                if (eval.getExpression().getVariables().size() == 0) {
                    vartoPrint.add(variables.get(j));
                } else {
                    vartoPrint.add(eval.getExpression().getVariables());
                }
            }
        }
        // An empty string is returned when there are no eval variables to print.
        if (vartoPrint.size() > 0) {
            sb.append("DISJ[" + vartoPrint + "]");
        }
        return sb.toString();
    }

    @Override
    public String toSQLString() {
        final StringBuffer sb = new StringBuffer();
        // Requires at least one term; the terms are joined with OR in term order.
        sb.append(getTerm(0).toSQLString());
        for (int i = 1; i < countTerms(); i++) {
            sb.append(" OR ");
            sb.append(getTerm(i).toSQLString());
        }
        return sb.toString();
    }


}
