package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.executor.parallel.ParallelExecutionParameters;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.CardinalityInfo;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/*
 * Manage the post optimization of a plan to change the "asynchronous fetch"
 * flag. The "asynchronous fetch" flag allows the system to fetch the data from
 * the network in advance without the local DBMS asking for it. That allows to
 * hide the latency of getting the data from the databases, especially when
 * latency is high (over Internet) and when the execution needs to ask for more
 * row since the result set is too big and has to be cut into small pieces.
 */
public class AddAsynchronousFetchForSubmit implements InferencePlanRule {

    /*
     * (non-Javadoc)
     * 
     * @see PlanRule#getName()
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see InferencePlanRule#doesFilter(PlanNode)
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) 
            throws LeSelectException {

        Localization locl = aPlanNode.getLocalization();

        Localization parent = aPlanNode.getParentLocalization();

        // Retrieve the value of the parallel_execution parameter.
        boolean isParallelExecEnabled = ParallelExecutionParameters.isParallelExecutionEnabled();

        // Local nodes never get a cookie; asynchronous fetch is only considered for remote
        // subtrees.
        if (!locl.isLocal()) {
            // With parallel execution on, every remote node is selected, not only the top of a
            // remote subtree, so activate can set the parallel flag on each one.
            if (isParallelExecEnabled) {
                return new AddAsynchronousFetchForSubmitCookie();
            }

            // only at the top of a remote subtree, and only if the wrapper
            // cannot cancel queries or can share concurrent statements
            Capabilities cap = locl.getWrapperCapabilities();
            // A null parent localization is treated like a local parent, so a remote root node
            // also counts as the top of a remote subtree.
            if (parent == null || parent.isLocal()) {
                if (!cap.canCancelQuery() || cap.canShareConcurrentStatements()) {
                    return new AddAsynchronousFetchForSubmitCookie();
                }
            }
        }
        // No cookie: the node is left unchanged.
        return null;

    }

    /*
     * (non-Javadoc)
     * 
     * @see InferencePlanRule#activate(PlanNode)
     */
    public PlanNode[] activate(PlanNode aPlanNode, 
                               InferenceCookie aCookie, 
                               InferenceEngine inferenceEngine, 
                               InferenceStrategy inferenceStrategy) 
            throws LeSelectException {

        PlanNode newPlanNode = aPlanNode;
        boolean isPrefetchProfitable = false;
        Localization localization = newPlanNode.getLocalization();

        CapabilitiesChecker checker = 
                new CapabilitiesChecker(localization.getWrapperCapabilities(),
                                        aPlanNode.getPlanTree().getCompCollation(),
                                        aPlanNode.getPlanTree().getSortCollation());

        //Retrieve the value of the parallel_execution parameter.
        boolean isParallelExecEnabled = ParallelExecutionParameters.isParallelExecutionEnabled();

        // The parallel flag is always written, true or false, so a value left over from an earlier
        // pass never survives.
        if (isParallelExecEnabled) {
            //SEE IF THIS NODE CAN DO A PARALLEL EXECUTION BY CHECKING
            //IT PARENT RECURSIVELY UP THE TREE.
            boolean canNodeDoParallelExec = canDoParallelExecution(newPlanNode);
            if (canNodeDoParallelExec) {
                newPlanNode.setCanDoParallelExecution(true);
            } else {
                newPlanNode.setCanDoParallelExecution(false);
            }
        } else {
            newPlanNode.setCanDoParallelExecution(false);
        }

        // - we have control over the tray connection : this will allow the
        // studio to do other computing while the source is running
        // - we submit a large enough query
        // to avoid user to wait

        if (localization.getWrapperCapabilities().isFullSQL()) {
            // if the connection is not local and if the source does not allow
            // query cancellation, try to make
            // the source asynchronous
            if (!localization.isLocal() && (checker.canDoCancel() == false)) {
                // A remote full SQL source that cannot cancel queries is always prefetched,
                // whatever its cardinality.
                isPrefetchProfitable = true;
            } else {
                CardinalityInfo cardInfo = newPlanNode.getCardinalityInfo();
                // -1 stands for unknown cardinality; it can never exceed a threshold of 0 or more,
                // so unknown cardinality never turns prefetch on.
                long cardinality = -1;
                // if there is a cardinality info for this node
                if (cardInfo != null) {
                    cardinality = cardInfo.getCardinality();
                }
                long minCardForAsyncPrefetch =  
                   aPlanNode.getPlanTree().getOptimizerParameters().getMinCardForAsyncSubmit();
                // A threshold of -1 disables this test. For example, with a threshold of 10000, an
                // estimate of 10001 rows turns prefetch on and exactly 10000 does not.
                if (minCardForAsyncPrefetch != -1 && cardinality > minCardForAsyncPrefetch) {
                    isPrefetchProfitable = true;
                }
            }
        }

        // if we are at the top of a tree which contains a BW, and the parameter
        // "force_bw_asynchronous_submit" is set
        // to true, set the value asynchronous to true
        if (localization.isNWBI()) {
            // This is checked after the cardinality test and can only set the flag to true, so the
            // BW parameter overrides a negative result but never a positive one.
            if (aPlanNode.getPlanTree().getOptimizerParameters()
                    .isForceBWAsyncSubmit()) {
                isPrefetchProfitable = true;
            }
        }

        // The flag is overwritten here, so an earlier true is cleared when no condition holds.
        newPlanNode.setDoAsynchronousPrefetch(isPrefetchProfitable);
        // Marking the node as applied keeps the engine from firing this rule on it again.
        newPlanNode.markApplied(this);
        PlanNode[] newPlanNodes = new PlanNode[1];
        newPlanNodes[0] = newPlanNode;
        return newPlanNodes;
    }

    /**
     * Walks every ancestor, starting at the parent and excluding the node itself. Any star semi
     * join, bind join or parallel union above the node rules out parallel execution; a node with
     * no parent always qualifies.
     */
    private boolean canDoParallelExecution(PlanNode aSubnode)  {
        boolean paraExecSupported = true;
        PlanNode currNode = aSubnode.getParent();

        while (currNode != null) {
            if (currNode.getNodeType() == NodeType.STAR_SEMI_JOIN_NODE 
                    || currNode.getNodeType() == NodeType.BIND_JOIN) {
                paraExecSupported = false;
                break;
            } else if (currNode.getNodeType() == NodeType.UNION) {
                //Check to see if paralle execution is supported of not.
                UnionNode union = (UnionNode) currNode;
                if (union.isParallel()) {
                    paraExecSupported = false;
                    break;
                }
            }

            currNode = currNode.getParent();
        }

        return paraExecSupported;
    }

    private static class AddAsynchronousFetchForSubmitCookie 
            implements InferenceCookie {
    }
}
