package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.List;
import java.util.Vector;

/**
 * PlanNode that computes an order-based equi-join on its input plans. MergeJoin
 * is supported both by the distributed and the local engine. The join is
 * performed on an equality predicate involving associated sets of variables (or
 * keys) on the left side and on the right side. The predicate is (leftKey1 =
 * rightKey1) AND (leftKey2 = rightKey2) AND ...
 */
final class OrderBasedEquiJoinNodeImpl extends HashJoinNodeImpl implements
        OrderBasedEquiJoinNode {

    /**
     * {@inheritDoc}
     */
    @Override
    public final NodeType getNodeType() {
        return NodeType.ORDERBASED_EQUI_JOIN;
    }

    /**
     * Builds either an executable merge join for local execution or a submittable one; both
     * receive the same key indices and orders, and only the local one also receives conversion
     * types and collations.
     */
    @Override
    protected final QueryPlan toQueryPlan(
            final QueryPlanFactory theQPFactory, final boolean stillLocal)
            throws LeSelectException {
        final PlanNodeImpl leftSubnode = doGetLeftSubnode();
        final PlanNodeImpl rightSubnode = doGetRightSubnode();

        // the transformation on the input subplans
        final QueryPlan leftSubplan = subToQueryPlan(theQPFactory, stillLocal,
                leftSubnode);
        final QueryPlan rightSubplan = subToQueryPlan(theQPFactory,
                stillLocal, rightSubnode);
        //update values with regards to orders.
        OrdersInfo ordersInfo = constructOrdersInfo();

        // the output vectors of the input plans are used to retrieve the
        // indices of the join keys in the input plans.
        final Vector theBuildPlanOutputVector = leftSubnode.getOutputVariables();
        final Vector theProbePlanOutputVector = rightSubnode.getOutputVariables();

        // The key count comes from the reordered keys, not from the raw join keys, so only join
        // pairs that match an order key take part in the merge.
        final int nbKeys = ordersInfo.leftKeys.size();
        int[] buildPlanIndices = new int[nbKeys];
        int[] probePlanIndices = new int[nbKeys];
        int[] conversionTypes = new int[nbKeys];
        Collation[] collations = new Collation[nbKeys];

        for (int indexKeys = 0; indexKeys < nbKeys; indexKeys++) {

            // find a build plan index
            PlanVariable theKey = (PlanVariable) ordersInfo.leftKeys.get(indexKeys);
            // indexOf relies on PlanVariable.equals to locate the key's column position in the
            // left input output.
            int theIndice = theBuildPlanOutputVector.indexOf(theKey);
            if (theIndice < 0) {
                throw NewOptimizerExceptionHelper
                .internalError("Left key not found in build plan output vector");
            }
            buildPlanIndices[indexKeys] = theIndice;
            final int theBuildType = theKey.getType();

            // find a probe plan index
            theKey = (PlanVariable) ordersInfo.rightKeys.get(indexKeys);
            theIndice = theProbePlanOutputVector.indexOf(theKey);
            if (theIndice < 0) {
                throw NewOptimizerExceptionHelper
                .internalError("Right key not found in probe plan output vector");
            }
            probePlanIndices[indexKeys] = theIndice;
            final int theProbeType = theKey.getType();

            //defines conversion type
            final int theCommonType = TypeCheck.binaryTypeConversion(theBuildType,
                    ExpressionNode.ExpressionNodeType.EQUAL, theProbeType);
            // A negative result means the two key types cannot be compared for equality, and the
            // plan is rejected rather than compared with mismatched types.
            if (theCommonType < 0) {
                throw NewOptimizerExceptionHelper
                .internalError("HashJoin between variables of incompatible type");
            }
            conversionTypes[indexKeys] = theCommonType;
            
            // Every key uses the plan tree's comparison collation, so all string keys are compared
            // the same way.
            collations[indexKeys] = getPlanTree().getCompCollation();
        }

        final boolean[] orderOnKeys = ordersInfo.orders;

        // Only the local variant is given conversionTypes and collations; the submittable variant
        // uses the other arguments.
        if (stillLocal) {
            return theQPFactory.genExecutableMergeJoin(leftSubplan,
                    rightSubplan, buildPlanIndices, probePlanIndices,
                    orderOnKeys, conversionTypes, collations,
                    computeColumnsToRetain(),
                    getJoinType(), 
                    false);
        } else {
            return theQPFactory.genSubmitableMergeJoin(leftSubplan,
                    rightSubplan, buildPlanIndices, probePlanIndices,
                    orderOnKeys, computeColumnsToRetain(),
                    getJoinType(), 
                    false);
        }
    }

    /**
     * Reconstructs data corresponding to Order By information
     * 
     * @return the reconstructed data in an instance of OrderInfo
     */
    private OrdersInfo constructOrdersInfo() {
        // Walks the order keys in sequence and, for each one, collects every join pair whose left
        // or right side equals it. The result is the join keys in sort order, each paired with its
        // order flag. For example, order keys [b, a] with left keys [a, b] give left keys [b, a].
        final List leftKeys = getLeftKeys();
        final List rightKeys = getRightKeys();

        Vector newLeftKeys = new Vector(leftKeys.size());
        Vector newRightKeys = new Vector(rightKeys.size());

        Vector newOrders = new Vector(getLeftKeys().size());

        boolean[] orders = getOrderOnKeys();
        // A join pair that matches no order key is dropped. A pair matched by more than one order
        // key is added once for each match.
        for (int i = 0; i < getOrderKeys().length; i++) {

            PlanVariable key = getOrderKeys()[i];

            for (int j = 0; j < getLeftKeys().size(); j++) {
                PlanVariable leftVar = (PlanVariable) leftKeys.get(j);
                PlanVariable rightVar = (PlanVariable) rightKeys.get(j);

                if (leftVar.equals(key) || rightVar.equals(key)) {
                    // The flag is taken at the order key's position i, not at the join key's
                    // position j, so it lines up with the sort order of the inputs.
                    newOrders.add(new Boolean(orders[i]));
                    newLeftKeys.add(leftVar);
                    newRightKeys.add(rightVar);
                }
            }
        }

        return new OrdersInfo(newLeftKeys, newRightKeys, newOrders);
    }

    /**
     * Constructor.
     * 
     * @param aPlanTree
     *            the description of the plan.
     * @param aParent
     *            the upper node.
     * @param theLeftKeys
     *            the left input join columns
     * @param theRightKeys
     *            the right input join columns
     * @param aJoinType
     *            the type of join.
     * @param orderKeys
     *            treated orders
     * @param keysOrder
     *            corresponding treated orders
     * @param variablesToRetain
     *            the set of variables retained by this node
     * @throws LeSelectException
     *             in case of error
     */
    OrderBasedEquiJoinNodeImpl(PlanNodeImpl aParent, PlanTreeImpl aPlanTree,
            Vector theLeftKeys, 
            Vector theRightKeys,
            int aJoinType, 
            PlanVariable[] orderKeys,
            int[] keysOrder,
            Vector variablesToRetain)
            throws LeSelectException {
        // The constants 2 and 0 are passed to the HashJoinNodeImpl constructor as given; the order
        // keys and their orders reach the superclass here and are read back in
        // constructOrdersInfo.
        super(aParent, aPlanTree, theLeftKeys, theRightKeys, aJoinType, HashJoinNode.MERGE_JOIN, 0,
                orderKeys, keysOrder);
        setVariablesToRetain(variablesToRetain);
    }

    /**
     * inner class to define orders
     */
    private class OrdersInfo {

        /** join columns of the left input */
        Vector leftKeys;
        /** join columns of the right input */
        Vector rightKeys;
        /** connect orderings on each left and right pairs */
        boolean[] orders;

        OrdersInfo(Vector leftKeys, Vector rightKeys, Vector orders) {
            this.leftKeys = leftKeys;
            this.rightKeys = rightKeys;

            // The Boolean vector is unboxed into a primitive array; it assumes every element is a
            // non-null Boolean, as constructOrdersInfo always adds.
            this.orders = new boolean[orders.size()];
            for (int i = 0; i < orders.size(); i++) {
                this.orders[i] = ((Boolean) orders.get(i)).booleanValue();
            }
        }
    }
}
