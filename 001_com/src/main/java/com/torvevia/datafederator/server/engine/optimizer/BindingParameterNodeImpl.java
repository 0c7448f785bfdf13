/*
 * Pipe plan node that adds one binding-parameter variable as an extra column on top of the columns
 * of its single subnode. The output-variable methods take the subnode's outputs from the
 * superclass and append the parameter. The retention, null-rejection, constraint and key methods
 * strip the parameter before they delegate downward, because the subtree does not produce it. At
 * plan generation the parameter becomes a typed null constant that is evaluated over the subnode's
 * plan. Cost and column statistics come from the subnode, with the parameter widening each tuple
 * and counting as one distinct value.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BindingParameterNodeImpl
    extends PipeNodeImpl
    implements BindingParameterNode {

    private PlanBindingParameterVariable bindingParameter = null;

    protected BindingParameterNodeImpl(
        PlanBindingParameterVariable variable,
        PlanTree aPlanTree)
        throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        super((PlanTreeImpl) aPlanTree);
        bindingParameter = variable;
    }

    /**
     * Appends the parameter after the superclass's outputs, so it is the last output column.
     */
    protected final java.util.Vector doGetOutputVariables()
        throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        java.util.Vector theResult = super.doGetOutputVariables();
        theResult.add(bindingParameter);
        return theResult;
    }

    protected final void doGetOutputVariables(List outputVariables) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        super.doGetOutputVariables(outputVariables);
        outputVariables.add(bindingParameter);
    }

    /**
     * Copies the retained variables into a new Vector and drops the parameter, which this node
     * produces itself. For example, retained [a, p] with parameter p yields [a]. A null retain
     * list gives an empty result.
     */
    public List doGetNotProducedVariablesToRetain() throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        List theResult = new java.util.Vector();
        java.util.Vector v = getVariablesToRetain();
        if (v == null) {
            return theResult;
        }
        theResult.addAll(v);
        theResult.remove(this.bindingParameter);
        return theResult;
    }

    /**
     * Only a node with no parent contributes its not-produced retained variables. Any other node
     * passes the list up its parent chain.
     */
    protected void addParentChainUsedVariables(java.util.List theList) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        if (parent != null) {
            parent.addParentChainUsedVariables(theList);
        } else {
            //at the top, variables needed are just variables that were not produced by sub-tree
            theList.addAll(this.doGetNotProducedVariablesToRetain());
        }
    }

    /**
     * The node reads no column of its subnode, so it reports no used variables.
     */
    public final List getUsedVariables() {
        return new ArrayList();
    }

    protected String toIndentedString(String prefix) {
        return getNodeType().getName() + ": " + getParameterName();
    }

    public boolean consumeMemory() {
        return false;
    }

    /**
     * The result is memoised on the CandidateKey found for these arguments: 1 means known true, 0
     * means known false, and any other value means not yet computed. The caller's candKey and
     * eqSets lists are modified in place.
     */
    public boolean hasKey( List candKey, List eqSets ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        CandidateKey possibleCandidateKey = getPossibleKey( candKey, eqSets );
        int hasKey = possibleCandidateKey.hasKey();
        if ( hasKey
            == 1 ) {
            return true;
        }
        if ( hasKey
            == 0 ) {
            return false;
        }

        // The parameter holds one value, so it is dropped from the key. A key made only of the
        // parameter, such as [p], becomes empty and is recorded as having no key.
        if (candKey.contains(bindingParameter)) {
            candKey.remove(bindingParameter);
            if (candKey.size() == 0) {
                possibleCandidateKey.setHasKey(0);
                return false;
            }
        }
        PlanNode subnode = doGetSubnode();
        // Equivalence sets that mention the parameter are removed through the iterator, because
        // the subnode cannot see that variable.
        Iterator it = eqSets.iterator();
        while (it.hasNext()) {
            Disjunction disjunction = (Disjunction) it.next();
            List vars = disjunction.getVariables();
            if (vars.contains(bindingParameter)) {
                it.remove();
            }
        }
        boolean subNodeHasKey = subnode.hasKey( candKey, eqSets );
        possibleCandidateKey.setHasKey( subNodeHasKey ? 1 : 0 );
        return subNodeHasKey;
    }

    /**
     * Builds a constant node of the parameter's type with a null value and turns it into an
     * expression of the plan tree. It then wraps the subnode's plan in an evaluate plan: the
     * executable form while still local, the submittable form otherwise.
     */
    protected QueryPlan toQueryPlan( QueryPlanFactory theQPFactory, boolean stillLocal ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        int cstType = bindingParameter.getType();
        Node cstNode = new Node(new Constant(cstType, null), Node.CONSTANT);
        cstNode.setResultType(cstType);
        Expression expression = getPlanTree().createExpression(cstNode);

        PlanNodeImpl theSubnode = doGetSubnode();
        QueryPlan subQP = null;
        subQP = subToQueryPlan( theQPFactory, stillLocal, theSubnode );
        // The index array is empty because the constant refers to no input column.
        int[] theIndices = new int[0];
        ExpressionTree[] theETrees = new ExpressionTree[] {expression.toExpressionTree(theIndices)};
        if ( stillLocal ) {
            return theQPFactory.genExecutableEvaluate( subQP, theETrees, computeColumnsToRetain() );
        } else {
            return theQPFactory.genSubmitableEvaluate( subQP, theETrees, computeColumnsToRetain() );
        }
    }

    public void attachStatistics()
        throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        addOrReplaceAnnotation( new TransparentStatisticsAnnotation( this ) );
    }

    public boolean canPushSelectionUnder() {
        return false;
    }

    /**
     * Reuses the subnode's CostInfo and passes the parameter's size to addTupleSize.
     */
    public CostInfo computeCost() throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        PlanNodeImpl theSubnode = doGetSubnode();
        CostInfo theResult = theSubnode.computeCost();

        theResult.addTupleSize(bindingParameter.getSize());

        return theResult;
    }

    /**
     * Equal only to an object of the exact same class that has an equal parameter and passes
     * superclass equality. hashCode combines the same two parts with XOR, so equal nodes hash
     * alike.
     */
    public final boolean equals( Object alter ) {
        if ( alter == null || !alter.getClass().equals( this.getClass() ) ) {
            return false;
        } else {
            return bindingParameter.equals(
                    ( (BindingParameterNodeImpl) alter ).bindingParameter) && super.equals( alter );
        }
    }

    protected int[] doCanProduceOrder( PlanVariable[] keys, int[] orders ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        int[] result = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = -1;
        }
        return result;
    }

    protected PlanNode doPushOrder( PlanVariable[] keys, int[] orders ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return null;
    }

    /**
     * The parameter reports one distinct value and an undefined equality-selection count. The
     * subnode answers for every other variable.
     */
    public ColumnInfo getColumnInfo( PlanVariable variable ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        if( variable.equals( bindingParameter ) ) {
            ColumnInfo result = new ColumnInfo();

            result.setNbDistinctValues( 1L );
            result.setNbResultsOnEqSel( ColumnInfo.NOT_DEFINED );
            return result;
       }
        return doGetSubnode().getColumnInfo( variable );
    }

    public NodeType getNodeType() {
        return NodeType.BINDING_PARAMETER;
    }

    public List getProducedVariables() {
        List result = new ArrayList();
        result.add(bindingParameter);
        return result;
    }

    /**
     * The parameter has no constraints below this node, so nothing is added for it.
     */
    public void getUnderlyingConstraints( PlanVariable var, List result ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        if (bindingParameter.equals(var)) {
            return;
        }
        PlanNodeImpl theSubnode = doGetSubnode();
        theSubnode.getUnderlyingConstraints( var, result);
    }

    public boolean isDuplicateSensitive() {
        return false;
    }

    public boolean isPSJNode() {
        return false;
    }

    /**
     * Removes the parameter from the caller's list before pushing down, then installs the node the
     * subnode returns as the new subnode.
     */
    public PlanNode pushNullRejectedVars( List nullRejectedVars ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        nullRejectedVars.remove(bindingParameter);
        PlanNode newSubnode = doGetSubnode().pushNullRejectedVars(nullRejectedVars);
        setSubnode( newSubnode );
        return this;
    }

    public boolean removeDuplicates() {
        return false;
    }

    public boolean removeDuplicates( List variables ) {
        return false;
    }

    public final int hashCode() {
        return super.hashCode() ^ bindingParameter.hashCode();
    }

    public String toAnnotationString() {
        return toString();
    }

    public String toString() {
        return "BindingParameterNode: "+bindingParameter;
    }

    public String getParameterName() {
        return bindingParameter.getParameterName();
    }

    public PlanBindingParameterVariable getVariable() {
        return bindingParameter;
    }

}
