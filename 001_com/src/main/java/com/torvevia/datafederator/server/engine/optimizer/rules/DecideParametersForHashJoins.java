package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CardinalityInfo;
import com.torvevia.datafederator.server.engine.optimizer.HashJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * Rule to decide the hash side of hash joins with no specified algorithm,
 * based on the cardinalities of their subnodes.
 */
public class DecideParametersForHashJoins implements InferencePlanRule {

    private static class DecideParametersForHashJoinsCookie implements
            InferenceCookie {
    }

    /**
     * Returns the name of the rule.
     *
     * @return the name of the rule
     */
    public final String getName() {
        return "DecideParametersForHashJoins";
    }

    /**
     * Method doesFilter. This rule filters the Hash Join node with no specified
     * algorithm.
     *
     * @param aPlanNode
     *            The node to test.
     * @return the cookie associated with this rule.
     * @throws LeSelectException
     *             Exception throws when inference failed
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode)
            throws LeSelectException {
        InferenceCookie theResult = null;
        if (aPlanNode instanceof HashJoinNode) {
            HashJoinNode equiJoin = (HashJoinNode) aPlanNode;
            // 0: unknown algorithm
            if (equiJoin.getAlgorithm() == 0) {
                theResult = new DecideParametersForHashJoinsCookie();
            }
        }
        return theResult;
    }

    /**
     * Puts the input with the smaller cardinality on the first hash side. For example, left 1000
     * and right 50 gives a swap, so the right side is hashed first.
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
            InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
            throws LeSelectException {
        boolean swapSubNodes = false;
        HashJoinNode hashJoin = (HashJoinNode) aPlanNode;

        CardinalityInfo leftCardInfo = hashJoin.getLeftSubnode().
                getCardinalityInfo();

        CardinalityInfo rightCardInfo = hashJoin.getRightSubnode().
                getCardinalityInfo();

        //check if we have cardinalities on both sides
        if ((leftCardInfo != null) && (rightCardInfo != null)) {
            long leftCard = leftCardInfo.getCardinality();
            long rightCard = rightCardInfo.getCardinality();
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("LEFT CARD :" + leftCard);
                TraceLog.S("RIGHT CARD :" + rightCard);
            }
            //put small on the left
            if (((leftCard < 0) || (rightCard < 0)) || (leftCard == rightCard)) {
                //take a safer choice
                //except in a case where we could take advantages of an inequality
                if (rightCardInfo.canBeLess() && !leftCardInfo.canBeLess()) {
                    swapSubNodes = true;
                }
            } else {
                swapSubNodes = (leftCard > rightCard);
            }
                   hashJoin.setFirstHashSide(!swapSubNodes);

            return new PlanNode[] {hashJoin};
        }

        // With no cardinality on one side the join is left unchanged, and activate returns null.
        TraceLog.Warning("cardinalities are not found");
        return null;
    }

}
