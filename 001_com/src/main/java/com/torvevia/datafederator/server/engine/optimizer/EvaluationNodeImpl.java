package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final class EvaluationNodeImpl extends PipeNodeImpl implements EvaluationNode {
    /** The expression evaluated by this node */
    private Expression expression;

    /** The result variable of this node */
    private PlanEvalVariable variable;

    EvaluationNodeImpl(Object origin, PlanTreeImpl aPlanTree,
                       Expression anExpression) throws LeSelectException {
        super(aPlanTree);
        expression = anExpression;
        // The new result variable is registered in the plan tree so that other nodes can refer to
        // it.
        variable = new PlanEvalVariableImpl(origin, expression, aPlanTree);
        variable.setPlanTree(aPlanTree);
        aPlanTree.add(variable);
    }

    /**
     * Construct an Evaluation node with an already constructed variables.
     * 
     * @param aPlanTree
     *            the planTree this node belongs to
     * @param aVariable
     *            the evaluation variable defining expression and the variable
     */
    EvaluationNodeImpl(PlanTreeImpl aPlanTree, PlanEvalVariable aVariable)
            throws LeSelectException {
        super(aPlanTree);
        // The supplied variable is moved to this tree, and its expression becomes the node's
        // expression.
        aVariable.setPlanTree(aPlanTree);
        expression = aVariable.getExpression();
        variable = aVariable;
    }

    public final PlanEvalVariable getVariable() {
        return variable;
    }

    public final NodeType getNodeType() {
        return NodeType.EVALUATION;
    }

    public boolean consumeMemory() {
        return false;
    }

    public final CostInfo computeCost() throws LeSelectException {
        // ask subnode
        PlanNodeImpl theSubnode = doGetSubnode();

        CostInfo theResult;
        // Without a subnode the expression is evaluated once, on a single tuple with a tiny CPU
        // cost.
        if (theSubnode == null) {
            theResult = new CostInfo(0.0001, 1, 1);
        } else {
            theResult = theSubnode.computeCost();
            // Do not row factor to cost when subnode is remote
            // This would introduce incoherence in cost model
            if (!getLocalization().canOptimize()) {
                // The per-tuple CPU factor is added only when the localization cannot optimize.
                theResult.addTupleFactor(0.0001);
                // CPU cost
            }
        }

        // The tuple grows by the size of the evaluated column.
        theResult.addTupleSize(variable.getSize());
        // tuple has one more column (the variable) of result of expression
        return theResult;
    }

    /**
     * Builds the query plan of this node.
     * 
     * @param theQPFactory
     *            factory.
     * @param stillLocal
     *            flag.
     * @return a QueryPlan.
     * @throws LeSelectException
     *             in case of error.
     */
    protected final QueryPlan toQueryPlan(final QueryPlanFactory theQPFactory,
                                          boolean stillLocal)
            throws LeSelectException {
        QueryPlan subQP = null;
        PlanNodeImpl theSubnode = doGetSubnode();
        int[] theIndices;

        if (theSubnode != null) {
            subQP = subToQueryPlan(theQPFactory, stillLocal, theSubnode);
            final Vector theInputVars = theSubnode.getOutputVariables();
            // The array is empty before the lookup, so a leaf expression with no input variables
            // gets no indices.
            theIndices = new int[0];
            try {
                // Each expression variable is mapped to its column index in the subnode output; a
                // variable the subnode lacks throws, and the node is traced before the exception
                // is rethrown.
                theIndices = determineIndices(expression, theInputVars);

            } catch (LeSelectException e) {
                TraceLog.Error("ERROR IN NODE" + this);
                TraceLog.Error("OUTPUT VARS:" + getSubnode().getOutputVariables());
                throw e;
            }

        } else {
            theIndices = new int[0];
        }

        final ExpressionTree[] theETrees = new ExpressionTree[1];
        theETrees[0] = expression.toExpressionTree(theIndices);
        if (stillLocal) {
            return theQPFactory.genExecutableEvaluate(subQP, theETrees,
                                                      computeColumnsToRetain());
        } else {
            return theQPFactory.genSubmitableEvaluate(subQP, theETrees,
                                                      computeColumnsToRetain());
        }
    }

    public final PlanNodeImpl[] doGetSubnodes() {
        PlanNodeImpl theSubnode = doGetSubnode();
        if (theSubnode == null) {
            return new PlanNodeImpl[0];
        }
        return new PlanNodeImpl[] { theSubnode };
    }

    protected final void doSetSubnodes(PlanNodeImpl[] newSubnodes)
            throws LeSelectException {
        // An evaluation node has zero or one subnode; any other count is an internal error.
        if (newSubnodes.length == 1) {
            setSubnode(newSubnodes[0]);
        } else if (newSubnodes.length == 0) {
            setSubnode(null);
        } else
            throw NewOptimizerExceptionHelper
                    .internalError("setSubnodes: Evaluate requires zero or one subnode");
    }

    public final Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    protected final Vector doGetOutputVariables() throws LeSelectException {
        final Vector theResult = super.doGetOutputVariables();

        // The evaluated variable is appended after the inherited output columns, so its index is
        // the last one.
        theResult.add(variable);
        return theResult;
    }

    protected final void doGetOutputVariables(List outputVariables)
            throws LeSelectException {
        super.doGetOutputVariables(outputVariables);

        outputVariables.add(variable);
    }

    /**
     * Access to component of a tree. This functions builds list of variable to
     * retain whithout those evaluated by this
     * 
     * @throws LeSelectException
     *             in case of a problem.
     */
    public List doGetNotProducedVariablesToRetain() throws LeSelectException {
        final List theResult = new Vector();
        Vector v = getVariablesToRetain();
        // null check
        if (v == null) {
            return theResult;
        }
        for (int i = 0; i < v.size(); i++) {
            final PlanVariable var = (PlanVariable) v.get(i);
            if (!var.equals(variable)) {
                theResult.add(var);
            } else if (TraceLog.S.wouldTrace()) {
                TraceLog.S("RETAIN VAR REMOVE:" + var);
            }
        }
        return theResult;
    }

    /**
     * {@inheritDoc}
     */
    protected void addParentChainUsedVariables(List theList)
            throws LeSelectException {
        if (parent != null) {
            parent.addParentChainUsedVariables(theList);
        } else {
            // At the root, the chain starts from the retained variables that this node does not
            // produce itself.
            theList.addAll(doGetNotProducedVariablesToRetain());
        }
        final List usedVariables = getUsedVariables();
        if (usedVariables != null) {
            theList.addAll(usedVariables);
        }
    }

    public final List getUsedVariables() {
        return expression.getVariables();
    }

    protected final String toIndentedString(String prefix) {
        StringBuffer sb = new StringBuffer();
        PlanNodeImpl theSubnode = (PlanNodeImpl) getSubnode();

        sb.append(prefix + "(Eval on ");
        sb.append(getLocalization());
        sb.append("\n");
        sb.append(prefix + "    " + expression);
        sb.append("\n");
        sb.append(prefix + "    {" + getVariablesToRetain() + "}");
        sb.append("\n");
        if (theSubnode != null) {
            sb.append("\n");
            sb.append(theSubnode.toIndentedString(prefix + "    "));
        }
        sb.append("\n");
        sb.append(prefix + ")");
        return sb.toString();
    }

    public final boolean equals(Object alter) {
        // Equality requires the exact same class, not just a subclass, as well as the same
        // evaluated variable and equality in the superclass.
        if ((alter == null) || (!alter.getClass().equals(this.getClass()))) {
            // alter object not same class
            return false;
        }
        return variable.equals(((EvaluationNodeImpl) alter).variable)
               && super.equals(alter);
    }

    /**
     * @see PlanNode#hashCode()
     */
    public final int hashCode() {
        return super.hashCode() ^ variable.hashCode();
    }

    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException {
        PlanNode subnode = getSubnode();
        // A leaf evaluation node can produce no order on any key; -1 marks a key that cannot be
        // ordered.
        if (subnode == null) {
            final int[] result = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                result[i] = -1;
            }
            // NB: the EvaluationNode does not produce order on its variable,
            // since there is no order on this virtual variable
            return result;
        }
        int[] result = new int[keys.length];
        boolean hasVariableAsKey = false;
        // NB: there is something to check: If the expression being evaluated is
        // a variable, we still cannot produce order on the evaluated variable,
        // since this would lead to an inconsistency between evaluation an
        // orders
        // (this case should not be expected anyway, since typically simplified
        // in an earlier stage)
        // But it may be the case that expression contains more than ONE
        // variable, while order is constraint on only one of them...
        // For now, forbid ordering for this variable, which requires evaluating
        // the expression BEFORE ordering
        for (int i = 0; i < keys.length; i++) {
            // Ordering on the computed variable is refused, so the expression must be evaluated
            // before any sort on it.
            if (keys[i].equals(variable)) {
                // cannot produce order on a computed value...
                result[i] = -1;
                hasVariableAsKey = true;
            } else {
                result[i] = orders[i];
            }
        }
        if (hasVariableAsKey) {
            return result;
        }
        result = null; // let GC work
        /*
         * else remark: in case of nei arithmetic, still have the possibility to
         * expand variable as arithmetic and ask subnode to order. otherwise, if
         * variable has no mapping, then cannot order.
         */
        return subnode.canProduceOrder(keys, orders);
    }

    protected PlanNode doPushOrder(final PlanVariable[] keys, final int[] orders)
            throws LeSelectException {
        PlanNode subnode = getSubnode();
        if (subnode == null) {
            throw NewOptimizerExceptionHelper.internalError("Try to push order on Eval node as leaf");
        }
        // hold node: disconnect from tree
        subnode.makeOrphan();
        // push order => subnode must order
        final PlanNode newSubnode = subnode.pushOrder(keys, orders);
        // the pushed order may produce a new node
        setSubnode(newSubnode);
        return this;
    }

    /**
     * 
     * @see PlanNode#hasKey(List<PlanVariable>, List<Disjunction>)
     */
    public boolean hasKey(List candidateKey, List filters)
            throws LeSelectException {
        // does this node has a key?
        CandidateKey possibleCandidateKey = getPossibleKey(candidateKey,
                                                           filters);
        int hasKey = possibleCandidateKey.hasKey();
        // hasKey values in use here: 1 means known true, 0 means known false, and any other value
        // means not yet computed.
        if (hasKey == 1)
            return true;
        else if (hasKey == 0)
            return false;

        // The evaluated variable is a function of the other columns, so it can be removed from the
        // candidate key; a key made only of that variable is not a key.
        if (candidateKey.contains(variable)) {
            // remove from key
            for (Iterator it = candidateKey.iterator(); it.hasNext();) {
                PlanVariable current = (PlanVariable) it.next();
                if (current.equals(variable)) {
                    it.remove();
                }
            }
            if (candidateKey.size() == 0) {
                // candidateKey was formed of variable only
                possibleCandidateKey.setHasKey(0);
                return false;
            }
        }

        // else key is a key only if subnode has a key
        PlanNode subnode = getSubnode();
        if (subnode == null) {
            // no subnode, one tuple, no key
            possibleCandidateKey.setHasKey(0);
            return false;
        }
        // delete filters on the evaluated variable before calling
        // subnode.hasKey
        for (Iterator it = filters.iterator(); it.hasNext();) {
            Disjunction disj = (Disjunction) it.next();
            List vars = disj.getVariables();
            if (vars.contains(variable)) {
                it.remove();
            }
        }
        boolean subNodeHasKey = subnode.hasKey(candidateKey, filters);
        // The answer is cached in possibleCandidateKey so later calls return early.
        possibleCandidateKey.setHasKey(subNodeHasKey ? 1 : 0);
        return subNodeHasKey;
    }

    /**
     * Get the distinct value in the datasource for a specific variable
     * 
     * @see PlanNode#getColumnInfo(PlanVariable)
     */
    public ColumnInfo getColumnInfo(PlanVariable variable)
            throws LeSelectException {
        PlanNode subnode = getSubnode();
        if (subnode == null) {
            ColumnInfo result = new ColumnInfo();
            result.setNbDistinctValues(1);
            result.setNbResultsOnEqSel(1);
            return result;
        }
        ColumnInfo result;
        if (variable.equals(this.variable)) {
            // A constant expression has one distinct value; -1 marks a count that is unknown.
            if (this.variable.getExpression().countVariables() == 0) {
                result = new ColumnInfo();
                result.setNbDistinctValues(1);
                result.setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
            } else if (this.variable.getExpression().countVariables() == 1) {
                PlanVariable inputVar = this.variable.getExpression()
                        .getVariable(0);
                result = subnode.getColumnInfo(inputVar);
                // With one input variable, the distinct-value count of that input is reused, but
                // an index on the input does not apply to the computed value.
                result.setHasIndex(false);
            } else {
                result = new ColumnInfo();
                // can not put a max by default : might produce impossible plans
                result.setNbDistinctValues(ColumnInfo.NOT_DEFINED);
                result.setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
                result.setHasIndex(false);
            }
        } else {
            result = subnode.getColumnInfo(variable);
        }
        return result;
    }

    /**
     * @see PlanNode#getUnderlyingConstraints(PlanVariable, List)
     */
    public void getUnderlyingConstraints(PlanVariable var, List result)
            throws LeSelectException {
        if (variable.equals(var)) {
            Expression exp = variable.getExpression();
            // Only a non-null constant that is not a parameter gives a fixed equality constraint,
            // var = constant, for the evaluated variable.
            if (exp.isConstant() && !exp.isNullConstant()
                && !exp.isConstantParameter()) {
                List newTerms = new ArrayList();
                PlanTree planTree = getPlanTree();
                Term newTerm = ((ExpressionNAImpl) exp).constructEqualityTerm(variable, planTree);
                newTerms.add(newTerm);
                Disjunction disj = planTree.createDisjunction(newTerms);
                result.add(disj);
            }
        } else {
            PlanNode subnode = getSubnode();
            if (subnode != null) {
                subnode.getUnderlyingConstraints(var, result);
            }
        }
    }

    /**
     * @see PlanNode#getProducedVariables()
     */
    public List getProducedVariables() {
        List result = new ArrayList();
        result.add(variable);
        return result;
    }

    /**
     * @see PlanNode#removeDuplicates()
     */
    public boolean removeDuplicates() {
        return false;
    }

    /**
     * @see PlanNode#removeDuplicates(List<PlanVariable>)
     */
    public boolean removeDuplicates(List variables) {
        return false;
    }

    public boolean isDuplicateSensitive() {
        return false;
    }

    public boolean isPSJNode() {
        return true;
    }

    public boolean canPushSelectionUnder() {
        return true;
    }

    public PlanNode pushNullRejectedVars(List nullRejectedVars)
            throws LeSelectException {
        List propagateVars = new ArrayList();
        // A null-rejected result variable makes the expression's inputs null-rejected only when
        // any null input yields null.
        if (nullRejectedVars.contains(variable)
            && expression.propagatesNull()) {
            // if variable is null rejected, and the expression returns null
            // when any of its variables are null, then the input variables of
            // expression are null rejected.
            propagateVars = new ArrayList();
            propagateVars.addAll(variable.getExpression().getVariables());
        }
        for (Iterator it = propagateVars.iterator(); it.hasNext();) {
            PlanVariable var = (PlanVariable) it.next();
            if (!nullRejectedVars.contains(var)) {
                nullRejectedVars.add(var);
            }
        }
        if (getSubnode() != null) {
            PlanNode newSubnode = getSubnode().pushNullRejectedVars(
                                                                    nullRejectedVars);
            setSubnode(newSubnode);
        }
        return this;
    }

    public void computeUsefulVariables(List inputVariables) {
        // remove returns true only when the evaluated variable was useful, and only then are its
        // inputs added.
        if (inputVariables.remove(variable)) {
            // if variable is useful, then input variables of expression are
            // useful
            inputVariables.addAll(variable.getExpression().getVariables());
        }
        super.computeUsefulVariables(inputVariables);
    }

    public void attachStatistics() {
        addOrReplaceAnnotation(new EvaluationStatisticsAnnotation(this));
    }

    public String toAnnotationString() {
        Localization locale = getLocalization();
        String localeS = "";
        if (!locale.getIsSite()) {
            localeS = locale.toString();
        }
        return getNodeType().getName() + "[" + localeS + "]";
    }
}
