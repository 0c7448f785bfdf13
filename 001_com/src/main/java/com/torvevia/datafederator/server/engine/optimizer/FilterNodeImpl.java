/*
 * Represents one filter step in an optimizer plan tree: a single-child pipe node that holds a
 * conjunction of disjunctions applied to its subnode's rows. Cost, column statistics, ordering,
 * key and emptiness questions are answered by first asking the subnode and then adjusting for the
 * conjunction. The conjunction and two lists of extended selections are shared state: adding a
 * disjunction clears the cached extended selections, so the next getExtendedSelections call
 * recomputes them, less those already marked applied. Plan generation turns the conjunction into
 * an expression tree over this node's output variables and builds an executable filter while still
 * local, otherwise a submittable one.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public final class FilterNodeImpl extends PipeNodeImpl implements FilterNode {

    public final NodeType getNodeType() {
        return NodeType.FILTER;
    }

    /**
     * Returns false whatever the size of the conjunction.
     */
    public boolean consumeMemory() {
        return false;
    }

    public boolean isSimpleFilter() {
        return isSimpleFilter;
    }

    public final Disjunction getDisjunction(int indexDisj) {
        return (conjunction.getDisjunction(indexDisj));
    }

    public final List getExprVariables(int i) {
        return conjunction.getDisjunction(i).getVariables();
    }

    public final int countDisjunctions() {
        return (conjunction.countDisjunctions());
    }

    /**
     * Caches are cleared only when the conjunction reports a change. Nulling extendedSelections
     * makes the next getExtendedSelections call recompute from the enlarged conjunction; on false
     * nothing is reset.
     */
    public final boolean addDisjunction(Disjunction aDisjunction) throws LeSelectException {
        if (conjunction.addDisjunction(aDisjunction)) {
            resetCachedInfo();
            extendedSelections = null;
            return true;
        }
        return false;
    }

    /**
     * A disjunction that is not present is an internal error, not a false result. The return value
     * is true when the conjunction has become empty, which tells the caller the filter no longer
     * restricts anything.
     */
    public final boolean removeDisjunction(Disjunction aDisjunction) throws LeSelectException {
        if (!conjunction.removeDisjunction(aDisjunction))
            throw NewOptimizerExceptionHelper.internalError("disjunction to remove from filter cannot be found");
        resetCachedInfo();
        return (conjunction.countDisjunctions() == 0);
    }

    /**
     * Starts from the subnode's CostInfo and modifies that same object before returning it, so the
     * subnode's estimate is the base for every adjustment below.
     */
    public final CostInfo computeCost() throws LeSelectException {
        final CostInfo theSubnodeCI = getSubnode().computeCost();

        if (!getLocalization().canOptimize()) {
            /** When the filter cannot be optimized, the cost is incremented
             * for each criterion.
             */
            theSubnodeCI.addTupleFactor(0.0001 * conjunction.countDisjunctions());
        }

        // The row estimate is the subnode's cardinality scaled by the selectivity of the whole
        // conjunction.
        final long newCardinality = getCardinalityBySelectivity(conjunction, theSubnodeCI.getCardinality());
        theSubnodeCI.setCardinality(newCardinality);
        theSubnodeCI.setTupleSize(computeTupleSize());
        return theSubnodeCI;
    }

    /**
     * Starts from the subnode's statistics for the variable. A variable bound to a constant by
     * some disjunction has exactly one distinct value; otherwise the result is narrowed by a
     * one-value selection on each constant-bound variable.
     */
    public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
        PlanNode subnode = getSubnode();
        ColumnInfo result = subnode.getColumnInfo(variable);
        if (filterConstantValue(variable)) {
            result.setNbDistinctValues(1L);
        } else {
            List ctes = computeConstantVariables();
            for (int i = 0; i < ctes.size(); i++) {
                ColumnInfo ci = subnode.getColumnInfo((PlanVariable)ctes.get(i));
                result.updateAccordingToSelectionOn(ci, 1L);
            }
        }
        return result;
    }

    /**
     * Takes the first variable of each constant-binding disjunction; a variable bound by several
     * disjunctions appears once per disjunction.
     */
    private List computeConstantVariables() {
        List res = new ArrayList();
        for (int i = 0; i < countDisjunctions(); i++) {
            final Disjunction disj = getDisjunction(i);
            if (disj.isConstantBindingRelation()) {
                PlanVariable var = disj.getVariables().get(0);
                res.add(var);
            }
        }
        return res;
    }

    /**
     * True as soon as any constant-binding disjunction mentions the variable; false when there are
     * no disjunctions.
     */
    private boolean filterConstantValue(PlanVariable variable) {
        for (int i = 0; i < countDisjunctions(); i++) {
            final Disjunction disj = getDisjunction(i);
            if (disj.isConstantBindingRelation() && disj.getVariables().contains(variable)) {
                return true;
            }
        }
        return false;
    }

    protected final QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal)
    throws LeSelectException {
        final PlanNodeImpl theSubnode = (PlanNodeImpl)getSubnode();

        final QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal, theSubnode);
        // The expression tree is built against this node's own output variables.
        final Vector theInputVars = doGetOutputVariables();

        final ExpressionTree theETree = makeConjunctionTree(conjunction, theInputVars);
        // The last argument of the submittable form is true when this is not a simple filter.
        if (stillLocal)
            return theQPFactory.genExecutableFilter(subQP, theETree, computeColumnsToRetain());
        else
            return theQPFactory.genSubmitableFilter(subQP, theETree, computeColumnsToRetain(), !isSimpleFilter);
    }

    /**
     * Returns used variables (in expression)
     */
    public final List getUsedVariables() {
        return conjunction.getVariables();
    }

    /**
     * Equality needs the exact same class, equal conjunctions and superclass equality; hashCode
     * XORs in the conjunction's hash, so it stays consistent with equals.
     */
    public final boolean equals(Object alter) {
        return (alter != null
                    && alter.getClass().equals(getClass())
                    && conjunction.equals(((FilterNodeImpl)alter).conjunction)
                    && super.equals(alter));
    }

    public final int hashCode() {
        return super.hashCode() ^ conjunction.hashCode();
    }

    /** @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#shallowClone() */
    public final PlanNode shallowClone() {
        // The conjunction is cloned and both selection lists are copied, so adding disjunctions or
        // marking selections on the copy leaves this node untouched.
        final FilterNodeImpl theCopy = (FilterNodeImpl)super.shallowClone();
        theCopy.conjunction = (Conjunction)theCopy.conjunction.clone();
        if(theCopy.extendedSelections != null) {
            theCopy.extendedSelections = new ArrayList(theCopy.extendedSelections);
        }
        if(theCopy.appliedExtendedSelections != null) {
            theCopy.appliedExtendedSelections = new ArrayList(theCopy.appliedExtendedSelections);
        }
        return theCopy;
    }

    /**
     * For debugging purposes only
     */
    protected final String toIndentedString(String prefix) {
        StringBuffer sb = new StringBuffer();

        sb.append(prefix + "(Filter  ");

        sb.append("\n" + prefix);
        sb.append(" formula: " + conjunction.toString());

        sb.append("\n" + prefix + "on");
        sb.append(getLocalization());
        sb.append("\n");
        PlanNodeImpl theSubnode = doGetSubnode();
        if (null != theSubnode)
            sb.append(theSubnode.toIndentedString(prefix + "    "));
        else
            sb.append(prefix + "    null");
        sb.append("\n");

        String s = conjunction.toString();
        // Newlines in the conjunction text become spaces so the formula stays on one line of the
        // dump.
        sb.append(prefix + "    " + s.replace('\n', ' '));
        sb.append("\n");
        sb.append(prefix + "    {" + getVariablesToRetain() + "}");
        sb.append("\n");

        sb.append(prefix + ")");

        return sb.toString();
    }

    /**
     * This constructor and the next leave isSimpleFilter at its field default of true.
     */
    FilterNodeImpl(PlanTreeImpl aPlanTree, Conjunction aConjunction)
    throws LeSelectException {
        super(aPlanTree);
        conjunction = aConjunction;
    }

    FilterNodeImpl(PlanTreeImpl aPlanTree, Disjunction aDisjunction)
    throws LeSelectException {
        super(aPlanTree);
        // A single disjunction is wrapped into a one-member conjunction.
        conjunction = aDisjunction.toConjunction();
    }

    FilterNodeImpl(PlanNodeImpl aParent, Conjunction aConjunction)
    throws LeSelectException {
        super(aParent);
        isSimpleFilter = true;
        conjunction = aConjunction;
    }

    FilterNodeImpl(PlanTreeImpl aPlanTree, boolean isSimpleFilter, PlanNodeImpl aParent, Conjunction aConjunction)
    throws LeSelectException {
        // Only this constructor lets the caller choose isSimpleFilter, which decides the last flag
        // passed to genSubmitableFilter.
        super(aParent, aPlanTree);
        this.isSimpleFilter = isSimpleFilter;
        conjunction = aConjunction;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#doCanProduceOrder(PlanVariable[], int[])
     */
    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
    throws LeSelectException {
        // The filter answers with its subnode's result unchanged; a missing subnode is an internal
        // error.
        PlanNode subnode = getSubnode();
        if (subnode == null) {
            throw NewOptimizerExceptionHelper.internalError("filter on null children");
        }
        return subnode.canProduceOrder(keys, orders);
    }

    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
    throws LeSelectException {
        PlanNode subnode = getSubnode();
        if (subnode == null) {
            throw NewOptimizerExceptionHelper.internalError("filter on null children");
        }
        // The subnode is detached before the order is pushed, and whatever node pushOrder returns
        // is attached in its place, since it may differ from the old subnode.
        subnode.makeOrphan();
        PlanNode newSubnode = subnode.pushOrder(keys, orders);
        setSubnode(newSubnode);
        return this;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#hasKey(List, List)
     */
    public boolean hasKey(List candidateKey, List filters)
    throws LeSelectException {

        // adding the filters of the filter node
        for (int i = 0; i < conjunction.countDisjunctions(); i++) {
            // This filter's disjunctions are appended to the caller's list before recursing, so
            // lower nodes see the constraints applied above them; the list is modified for the
            // caller too.
            filters.add(conjunction.getDisjunction(i));
        }

        PlanNode subnode = getSubnode();
        if (subnode == null) {
            throw NewOptimizerExceptionHelper.internalError("filter on null children");
        }

        // The candidate key gives a three-way answer. When it is undecided the subnode is asked,
        // and its answer is stored back as 1 or 0 so later checks need not recurse again.
        CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filters);
        int hasKey = possibleCandidateKey.hasKey();

        // 1: key known to exist, 0: known not to exist, otherwise undecided
        if (hasKey == 1) {
            return true;
        } else if (hasKey == 0) {
            return false;
        }

        boolean subNodeHasKey = subnode.hasKey(candidateKey, filters);

        possibleCandidateKey.setHasKey(subNodeHasKey ? 1 : 0);

        return subNodeHasKey;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#returnsEmptyResult()
     */
    public boolean returnsEmptyResult() throws LeSelectException {
        // A missing subnode is treated as possibly non-empty.
        PlanNode subnode = getSubnode();
        if (subnode == null) {
            return false;
        }

        // check the subNode
        if (subnode.returnsEmptyResult()) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Filter subnode " + " is not satisfiable");
            }
            return true;
        }

        // check the conjunction
        if (null != conjunction) {
            // Satisfiability is judged against the subnode's output variables, not this node's
            // retained ones.
            List vars = subnode.getOutputVariables();
            if (!conjunction.isSatisfiable(vars)) {
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Filter : " + conjunction + " is not satisfiable");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a List<DisjunctionImpl>
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.FilterNode#getExtendedSelections()
     */
    public List getExtendedSelections() throws LeSelectException {
        // Computed lazily and kept until addDisjunction clears it; selections already applied are
        // removed so none is offered twice.
        if (extendedSelections == null) {
            extendedSelections = conjunction.computeExtendedSelections();
            extendedSelections.removeAll(appliedExtendedSelections);
        }
        return extendedSelections;
    }

    /**
     * Code to make sure we do not try to apply the same extended selection twice
     *
     * @param aDisjunction
     */
    public void markAppliedExtendedSelection(Disjunction aDisjunction) {
        // Expects getExtendedSelections to have run first, since extendedSelections stays null
        // until then.
        appliedExtendedSelections.add(aDisjunction);
        extendedSelections.remove(aDisjunction);
    }


    /**
     * Adds to result the non-parametrized single-variable disjunctions on var,
     * then those of the subnode.
     */
    public void getUnderlyingConstraints (PlanVariable var, List result) throws LeSelectException {
        // Only disjunctions with exactly one variable, equal to var and not parametrized, qualify.
        // The subnode is then asked too, so result gathers constraints from this node downward.
        for (int i=0; i < countDisjunctions(); i++) {
            Disjunction disj = getDisjunction(i);
            List variables = disj.getVariables();
            if (variables.size() == 1 && !disj.isParametrized()) {
                PlanVariable cpVar = (PlanVariable) variables.get(0);
                if (cpVar.equals(var)) {
                    result.add(disj);
                }           
            }
        }
        PlanNode subnode = getSubnode();
        subnode.getUnderlyingConstraints(var, result);
    }

    /**
     * A filter neither removes duplicates nor depends on them, is reported as a PSJ node, and lets
     * selections be pushed beneath it.
     */
    public boolean removeDuplicates(){
        return false;
    }

    public boolean removeDuplicates(List variables){
        return false;
    }
 
    public boolean isDuplicateSensitive(){
        return false;
    }

    public boolean isPSJNode(){
        return true;
    }

    public boolean canPushSelectionUnder()
    {
        return true;
    }

    public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException
    {
        // get the new null rejected variables
        List newRejectedVars = conjunction.getNullRejectedVariables();
        // Merges without duplicates: if the caller passes [a] and the conjunction rejects nulls on
        // [a, b], the list becomes [a, b] before it is pushed down.
        for (int i=0; i<newRejectedVars.size(); i++) {
            if (!nullRejectedVars.contains(newRejectedVars.get(i)))
                nullRejectedVars.add(newRejectedVars.get(i));
        }

        PlanNode oldSubnode = getSubnode();
        // The subnode gets the merged list first, and its returned node replaces it.
        PlanNode newSubnode = oldSubnode.pushNullRejectedVars(nullRejectedVars);
        setSubnode(newSubnode); 
        // when IS NULL predicates are eliminated this way, a clone of this filter
        // is wrapped in an empty node

        if (conjunction.eliminateIsNullPredicates(nullRejectedVars)) {
            EmptyNode emptyNode = getPlanTree().createEmptyNode();
            emptyNode.setSubnode((PlanNode) this.clone());
            emptyNode.setLocalization(getLocalization());
            markOptimized();
            emptyNode.markOptimized();
            return emptyNode;
        }
        return this; 
    }

    /**
     * Makes one copy of the disjunction for each equivalent variable other than var, rewritten
     * onto that variable. Example: equiVars {x, y, z} with var x gives two copies, on y and on z;
     * a null set gives an empty list.
     */
    private List duplicateDisjunctionOnNewVars(Disjunction disjunction, PlanVariable var, Set equiVars) throws LeSelectException {
        List result = new ArrayList();
        if (equiVars == null) {
            return result;
        }
        Iterator iterVars = equiVars.iterator();
        while (iterVars.hasNext()) {
            PlanVariable equiVar = (PlanVariable)iterVars.next();
            if (!equiVar.equals(var)) {
                Disjunction newDisjunction = disjunction.duplicate();
                List oldVars = new ArrayList();
                List newVars = new ArrayList(1);
                oldVars.addAll(newDisjunction.getVariables());
                newVars.add(equiVar);

                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Replacing " + oldVars + " by " + newVars);
                }

                newDisjunction.replaceVariables(oldVars, newVars);
                result.add(newDisjunction); 
            }
        }
        return result;
    }

    /**
     * Adds the conjunction's equalities before the subnode's; the WithoutOJ variant below follows
     * the same order but calls the subnode's WithoutOJ method.
     */
    public void enrichEquiSet (VariableQuotientSet equiSet) {
        conjunction.enrichEquiSet(equiSet);
        getSubnode().enrichEquiSet(equiSet);
    }

    public void computeUsefulVariables(List inputVariables) {
        // Conjunction variables are added before the superclass runs, so they count as useful
        // whether or not they are output; duplicates are not filtered.
        inputVariables.addAll(conjunction.getVariables());
        super.computeUsefulVariables(inputVariables);
    }

    public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet) {
        conjunction.enrichEquiSet(equiSet);
        getSubnode().enrichEquiSetWithoutOJ(equiSet);
    }

    public void attachStatistics() {
        List disjs = new ArrayList();
        // The disjunctions are copied into a new list for the annotation, which replaces any
        // existing one of the same kind.
        for (int i=0; i<countDisjunctions(); i++)
            disjs.add(getDisjunction(i));
        addOrReplaceAnnotation(new FilterStatisticsAnnotation(this, disjs));   
    } 

    public String toAnnotationString() {
        // The SQL form of the conjunction is appended with no separator.
        return super.toAnnotationString()+conjunction.toSQLString();
    }

    /**
     * @return true if the filter predicate references at least one native expression
     */
    public boolean containsNativeExpression() {
        // Stops at the first disjunction that contains a native expression.
        for (int i=0;i<countDisjunctions();i++) {
            if (getDisjunction(i).containsNativeExpression())
                return true;
        }
        return false;
    }

    private boolean isSimpleFilter = true;
    private Conjunction conjunction;
    /**
     * Null means not yet computed for the current conjunction; appliedExtendedSelections starts
     * empty and only grows through markAppliedExtendedSelection.
     */
    List extendedSelections = null;
    List appliedExtendedSelections = new ArrayList();
}
