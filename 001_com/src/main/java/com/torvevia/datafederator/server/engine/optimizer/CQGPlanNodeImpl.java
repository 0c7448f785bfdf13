/*
 * Plan node that wraps a CQG object, exposes it through getCQG, and prints it through the CQG's
 * own toString. It reports the node type CQG_ROOT_WRAPPER. Every other planner operation gives a
 * fixed answer: false, null, or no action.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;

import java.util.List;

public class CQGPlanNodeImpl extends PlanNodeImpl {
    private CQG cqg;
    /**
     * The CQG is stored as given and is read back by getCQG and by both printing methods.
     */
    public CQGPlanNodeImpl(PlanTreeImpl aPlanTree, CQG cqg ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        super(aPlanTree);
        this.cqg = cqg;
    }
    public boolean canPushSelectionUnder() {
        return false;
    }

    public CostInfo computeCost() throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return null;
    }

    protected QueryPlan toQueryPlan( QueryPlanFactory theQPFactory, boolean stillLocal ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return null;
    }

    /**
     * Both subnode hooks ignore their arguments, so setting children does not change this node.
     */
    protected void doSetSubnodes( PlanNodeImpl[] newSubnodes ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
    }

    protected void doSetIthSubnode( PlanNodeImpl newSubnode,
            int subnodeIndex ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
    }

    public boolean consumeMemory() {
        return false;
    }

    /**
     * Always answers false, whatever key or equivalence sets are passed.
     */
    public boolean hasKey( List candKey, List eqSets ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
       return false;
    }

    public void enrichEquiSet( VariableQuotientSet equiSet ) {
    }

    public boolean removeDuplicates() {
        return false;
    }

    public boolean removeDuplicates( List variables ) {
        return false;
    }

    public boolean isDuplicateSensitive() {
        return false;
    }

    public String toAnnotationString() {
        return cqg.toString();
    }

    /**
     * The indentation prefix is ignored, so nested printing shows only the CQG text.
     */
    protected String toIndentedString( String prefix ) {
        return cqg.toString();
    }

    protected int[] doCanProduceOrder( PlanVariable[] keys, int[] orders ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return null;
    }

    protected PlanNode doPushOrder( PlanVariable[] keys, int[] orders ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return null;
    }

    public NodeType getNodeType() {
        return NodeType.CQG_ROOT_WRAPPER;
    }

    /**
     * Never reports an empty result.
     */
    public boolean returnsEmptyResult() throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return false;
    }

    public void attachStatistics() throws com.torvevia.datafederator.server.legacycore.LeSelectException {
    }

    public ColumnInfo getColumnInfo( PlanVariable variable ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return null;
    }

    public void getUnderlyingConstraints( PlanVariable var, List result ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
    }

    public boolean isPSJNode() {
        return false;
    }

    /**
     * Returns null rather than this node, unlike pipe nodes that return themselves.
     */
    public PlanNode pushNullRejectedVars( List nullRejectedVars ) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return null;
    }

    public CQG getCQG() {
        return cqg;
    }
}
