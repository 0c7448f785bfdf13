package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.EquivalentKeyAttributeSet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.Key;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsUtility;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>Plan Rewriting Rule: Pushing Group By and aggregates down to the sources</h1>
 * 
 * <h2>Goal</h2>
 * <p>
 * The goal of this rule is to compute group by and aggregations as soon as possible,
 * on the source nodes of the {@link CQG}. This reduces the amount of data transferred
 * among execution sites.
 * </p>
 * 
 * <h2>Duplication factor</h2>
 * <p>When rewriting some nodes, the number of tuples generated from a given node may
 * change. Duplicate-sensitive aggregations (SUM, COUNT, etc.) computed above such nodes
 * then need a duplication factor to keep the result consistent.</p>
 * 
 * <h2>The Group by aggregation pushdown rule</h2>
 * <p>The rule is split into 3 steps (code is split accordingly): </p>
 * <ul>
 *  <li>A first pass determines the maximal group-by and aggregations which may be pushed
 * on the source nodes of the {@link CQG}.</li> 
 *  <li>A second pass keeps only the nodes on which pushing is profitable, based on the
 * key and statistics annotations.</li>
 *  <li>A third pass rewrites the plan to provide a valid, semantically identical plan.</li>
 * </ul>
 */
public class PushGbAggOnSourcesRule implements InferencePlanRule {

    /* ****************************
     * Constants
     * ****************************/

    /** A boolean whether the group by and aggregations pushdown rule is activated or not */
    public static final boolean RULE_ACTIVATED = true;

    /* ****************************
     * Methods
     * ****************************/

    /**
     * Activates the rule by trying to push aggregates to the sources
     */
    public PlanNode[] activate(PlanNode aPlanNode,
            InferenceCookie aCookie,
            InferenceEngine aEngine,
            InferenceStrategy aStrategy)
            throws LeSelectException {
        
        // Assumes the node handed in is a CQGPlanNodeImpl; any other PlanNode fails the cast with
        // ClassCastException.
        CQG cqg = ((CQGPlanNodeImpl) aPlanNode).getCQG();
        // The CQG is rewritten in place and the same instance is returned.
        cqg = pushGbAggOnSources(cqg);
        // A new plan node wraps the rewritten CQG; the rule always yields exactly one alternative.
        PlanNode result = aPlanNode.getPlanTree().createCQGNode(cqg);
        return new PlanNode[] {result};
    }


    public InferenceCookie doesFilter(PlanNode aPlanNode)
            throws LeSelectException {
        // Only the plan root is offered to this rule, so pushing runs once over the whole CQG.
        if (aPlanNode.isRoot()) {
            return new PushGbAggOnSourcesRuleCookie();
        }
        return null;
    }
    
    public String getName() {
        return this.getClass().getSimpleName();
    }
    
    /* ****************************
     * Static methods
     * ****************************/

    /**
     * Tells if a given aggregate is dependent of input duplication
     * @param aggregateFunction the aggregate function (see AggregateFunction)
     * @param withDistinct true if the aggregate is computed with distinct processing
     * @return true iff the aggregate depends on the input duplication
     */
    public static final boolean isDuplicateSensitive(final int aggregateFunction, boolean withDistinct) {
        // With distinct processing, duplicates of a value do not change the result, so no
        // duplication factor is needed whatever the function.
        if (withDistinct) {
            return false;
        } else {
            return AggregateFunction.isDuplicateSensitive(aggregateFunction);
        }
    }

    /* *************************************
     * static methods : AQG manipulations
     * *************************************/

    public static CQG pushGbAggOnSources(CQG cqg) throws LeSelectException {
        //first phase : compute maximal pushable gb & aggs
        List<CQGNode> leaves = ComputeMaximalGbAggToPush.computeMaximalGbAggOnSources(cqg);

        //second phase : filter maximal pushable gb & aggs by profitability
        List<CQGNode> leavesToPushOn = decide(leaves);

        //third phase : rewriting process
        RewritePushedGbAgg.insertAndRewrite(cqg, leavesToPushOn);
        return cqg;
    }

    /**
     * This methods decides which source CQGNode are good candidates for pushing aggregation to 
     * the sources directly.
     * @param leaves the final leaves of the decomposition of the local group-by
     * @return the cqgnode candidate to be delocalized
     */
    private static List<CQGNode> decide(List<CQGNode> leaves) throws LeSelectException {
        // Leaves keep the order they had in the input list.
        List<CQGNode> leavesToPushOn = new ArrayList<CQGNode>();

        // check if pushing the group by will improve the performance
        for (CQGNode locLeaf : leaves) {
            // Every leaf is assumed to carry a LOC_GBAGG annotation; if it is missing, null
            // reaches isProfitable.
            LocGbAggAnnotation locGbAgg = (LocGbAggAnnotation) locLeaf.
                    getAnnotation(CQGAnnotationType.LOC_GBAGG);

            if (isProfitable(locLeaf, locGbAgg)) {
                leavesToPushOn.add(locLeaf);
            }
        }
        
        return leavesToPushOn;
    }
    
    /**
     * tells if pushing the gb aggregate may be profitable for localRootCQGNode
     * @param localRootCQGNode target node whose underlying gb aggregate may be profitable
     * @param annotation annotation of the tagged local gb
     * @return true iff pushing is expected to reduce the size of output of localRootCQGNode
     */
    private static boolean isProfitable(CQGNode localRootCQGNode, LocGbAggAnnotation annotation)
            throws LeSelectException {

        // is there no chance of getting a benefit?
        if (groupingColumnsContainKey(localRootCQGNode, annotation)) {
            // If the grouping columns contain a key, every group holds at most one tuple, so
            // pushing cannot reduce the output.
            return false;
        } else {

            // if we don't have perfect information, decide that it is a good candidate for pushing aggregation
            return isReductionFactorSufficient(localRootCQGNode, annotation);
        }
    }

    /**
     * tests if it is useless to push a gb aggregate to a location where the grouping columns 
     * contain a key
     * @param localRootCQGNode target node whose underlying gb aggregate may be profitable
     * @param annotation annotation of the tagged local gb
     * @return true iff the grouping columns contain a key in the underlying subtree
     */
    private static boolean groupingColumnsContainKey(CQGNode localRootCQGNode,
            LocGbAggAnnotation annotation) throws LeSelectException {

        KeyAnnotation keyAnnotation = (KeyAnnotation) localRootCQGNode.
                getAnnotation(CQGAnnotationType.KEY);
        //if the node to be delocalized does not have any key annotation, so we cannot decide
        if (keyAnnotation == null) {
            // With no key information the check answers "no key", which leaves the decision to the
            // statistics test.
            return false;
        }

        List<PlanVariable> groupings = annotation.getGroupingVariables();

        for (Key<PlanVariable> key : keyAnnotation.getKeys()) {

            // empty keys are ignored
            if (key.size() == 0) {
                // An empty key would trivially count as contained and block every push, so it is
                // skipped.
                continue;
            }

            // the key is contained if each of its attribute sets has a member among the grouping variables
            boolean hasAllAttr = true;
            for (EquivalentKeyAttributeSet<PlanVariable> equivalentAttr : key) {
                boolean hasAttrInGroupBy = false;
                for (PlanVariable attr : equivalentAttr) {
                    // Any one member of an equivalence set stands for the whole set, e.g. key
                    // {{a,b},{c}} is contained in groupings [b,c].
                    if (groupings.contains(attr)) {
                        hasAttrInGroupBy = true;
                        break;
                    }
                }

                if (!hasAttrInGroupBy) {
                    hasAllAttr = false;
                    break;
                }
            }
            // One contained key is enough to rule out pushing.
            if (hasAllAttr) {
                return true;
            }

        }
        // No key was found inside the grouping variables, including when the key annotation lists
        // none.
        return false;
    }

    /**
     * Checks the reduction factor of the group by using the statistics annotation
     * @param localRootCQGNode target node whose underlying gb aggregate may be profitable
     * @param annotation annotation of the tagged local gb
     * @return true iff statistics are not available, the cardinality is 0, or the estimated
     *  number of tuples after grouping "divided by" the node's cardinality is not above the
     *  threshold defined in the optimizer parameters
     */
    private static boolean isReductionFactorSufficient(CQGNode localRootCQGNode,
            LocGbAggAnnotation annotation) throws LeSelectException {

        //maximal reduction factor for which pushing is considered worthwhile
        double threshold = localRootCQGNode.getCQG().getPlanTree()
                .getOptimizerParameters().getActivationLimitForPushAggregate();

        StatisticsAnnotation nodeAnnot = (StatisticsAnnotation) localRootCQGNode
                .getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
        if (nodeAnnot != null && nodeAnnot.isCardinalityAvailable()) {
            long cardinality = nodeAnnot.getCardinality().longValue();

            // An empty input cannot be reduced, and the ratio below would divide by zero, so
            // pushing is allowed.
            if (cardinality == 0) {
                return true;
            }
            
            //estimate the number of output after the group by has been pushed to the to be delocalized cqg
            long cardAfterPushingGb = StatisticsUtility.estimateGroupBy(localRootCQGNode, annotation
                    .getGroupingVariables());

            //if the ratio card after grouping / card is in the range [0, threshold], then pushing the group by is worthwhile
            double reductionFactor = (double) cardAfterPushingGb / (double) cardinality;
            // E.g. 1,000 estimated groups over 100,000 tuples gives 0.01, which passes a threshold
            // of 0.1; 50,000 groups gives 0.5, which fails it.
            if (reductionFactor <= threshold) {
                return true;
            } else {
                return false;
            }
        }

        // Missing statistics count in favour of pushing.
        return true;
    }
    
    /**
     * Cookie
     */
    private static class PushGbAggOnSourcesRuleCookie implements InferenceCookie {
        /**
         * Marker object; it carries no state and only signals that the rule matched.
         */
        PushGbAggOnSourcesRuleCookie() {
        }
    }
}
