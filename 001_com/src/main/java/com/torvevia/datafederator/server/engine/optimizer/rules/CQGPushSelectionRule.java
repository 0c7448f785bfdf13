/*
 * Pushes filter conditions as far down a combined query graph (CQG) as they can go, as a rule that
 * matches only the plan root and replaces it with a new CQG plan node. The static pushSelection
 * keeps a FIFO queue of (graph node, filters pending for that node) pairs, seeded with the root
 * and an empty filter set, so nodes are handled in breadth-first order. A node that is not local,
 * not accessible or already optimized stops the descent, and its pending filters are inserted
 * above it. An AQG node absorbs the filters, then each of its block expressions derives extra
 * filters, solves binding patterns and queues one selection per leaf. A plan node either hands
 * per-child copies of the filters to its children or keeps them above itself and gives its
 * children empty filter sets, so every branch below a local node is still queued.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.PushSelectionUtility;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * CQGPushSelectionRule
 * 
 *  This rule "pushes the selection as deeper as possible in a CQG.
 * The CQG nodes are visited in breadth-first order, starting from the root.
 * Under an AQG node, the pushed filters are merged into the AQG, the binding
 * patterns are solved and the selections are pushed to the leaves of each
 * block expression. Under a plan node (union, aggregation, outer join, ...),
 * the selections are pushed to the children when possible, otherwise they are
 * inserted above the node.
 */
public class CQGPushSelectionRule implements InferencePlanRule {

    /**
     * Carries no data; doesFilter returns an instance only to signal that the rule matches.
     */
    private static class CQGPushSelectionRuleCookie implements 
            InferenceCookie {
    }

    /**
     * Forwarded unchanged to every PushSelectionUtility computation that can derive new filters.
     * It is package-visible and not final, so it can change after construction.
     */
    boolean canDeduceFilters = false;

    /**
     * Constructor
     * 
     * @param canDeduceFilters specify if we can deduce filter or not to create 
     *                         selection with value found in
     *                         column query
     * */
    public CQGPushSelectionRule(boolean canDeduceFilters) {
        super();
        this.canDeduceFilters = canDeduceFilters;
    }

    /*
     * (non-Javadoc)
     * @see 
com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule
     * #activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode
     * , com.torvevia.datafederator.server.engine.optimizer.rules.
     * InferenceCookie, com.torvevia.datafederator.server.engine.
     * optimizer.rules.InferenceEngine, com.torvevia.datafederator.
     * server.engine.optimizer.rules.InferenceStrategy)
     */
    public PlanNode[] activate(PlanNode aPlanNode, 
                               InferenceCookie aCookie, 
                               InferenceEngine inferenceEngine, 
                               InferenceStrategy inferenceStrategy) 
            throws LeSelectException {
        // Extract the CQG
        CQG cqg = ((CQGPlanNodeImpl) aPlanNode).getCQG();

        // The cast above throws ClassCastException if the root is not a CQGPlanNodeImpl.
        // pushSelection edits the graph in place and returns the same instance. A fresh plan node
        // is still built from it below.
        cqg = CQGPushSelectionRule.pushSelection(cqg, canDeduceFilters);

        // update the CQG
        PlanNode aNode = aPlanNode.getPlanTree().createCQGNode(cqg);

        // make the CQGNode substituted
        PlanNode[] substition = new PlanNode[1];
        // The single-element array tells the engine to substitute the matched root with the new
        // CQG node.
        substition[0] = aNode;

        return substition;

    }

    /*
     * (non-Javadoc)
     * @see 
com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule
     * #doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode
     * )
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) 
            throws LeSelectException {
        // Only the root matches, so the whole graph is processed in one pass that starts from its
        // root.
        if (aPlanNode.isRoot()) {
            return new CQGPushSelectionRuleCookie();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see 
com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule
     * #getName()
     */
    public String getName() {
        return "CQGPushSelectionRule";
    }

    public static CQG pushSelection(CQG cqg, boolean canDeduceFilters) 
            throws LeSelectException {
        // The CQG nodes are processed in breadth-first order.
        List<PushSelectionContext> contexts = new ArrayList<PushSelectionContext>();
        // The root starts with an empty AQG because nothing sits above it to push down.
        contexts.add(new PushSelectionContext(cqg.getRoot(), AQGFactory.createEmptyAQG()));

        while (!contexts.isEmpty()) {
            // Taking from the head and appending at the tail makes the list a FIFO queue, which
            // gives the breadth-first order. Each remove(0) on an ArrayList shifts the remaining
            // entries.
            PushSelectionContext context = contexts.remove(0);
            CQGNode node = context.getCQGNode();
            SimpleAQG aqgToPush = context.getPushableAQG();
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("PushSelection under the cqggode #" + node.getID());
            }

            // Any one of these three conditions stops the descent. The node's children are never
            // queued here, so the subtree below it is not visited by this pass.
            if (!node.getLocalization().isLocal() || !AQGUtil.isAccessible(node) || node.isOptimized()) {
                // the selection cannot be pushed under this node
                if (!aqgToPush.hasNoFilter()) {

                    // if there is no pushable AQG there is no need to insert it.
                    // Otherwise insert it between the node and its single parent.

                    CQGNode parent = null;
                    CQGLink[] incomings = node.getIncomingLinks();
                    // Insertion happens only when the node has exactly one incoming link. With
                    // zero or several parents, the pending filters are not inserted anywhere.
                    if (incomings.length == 1) {
                        parent = incomings[0].getSource();
                        PushSelectionUtility.insertSimpleAQG((CQGImpl) cqg, parent, node, aqgToPush);
                    }
                }
                // Skips the AQG and plan-node handling, so nothing under this node is queued.
                continue;

            }
            if (node.getType() == CQGNode.AQG) {

                // A node whose type is not AQG is assumed to be a PlanNodeCQGNodeImpl; the cast in
                // the else branch throws otherwise.
                CQGPushSelectionRule.pushSelectionUnderAQG((CQGImpl) cqg, (AQGCQGNodeImpl) node, aqgToPush, contexts, canDeduceFilters);

            } else {
                //This case now only happens for planNode under the CQG that cannot be handled
                CQGPushSelectionRule.pushSelectionUnderPlanNode(cqg, (PlanNodeCQGNodeImpl) node, aqgToPush, contexts, canDeduceFilters);
            }
        }

        return cqg;
    }

    public static void pushSelectionUnderAQG(CQGImpl cqg, AQGCQGNodeImpl aqgNode, SimpleAQG aqgToPush, List<PushSelectionContext> contexts, boolean canDeduceFilters) throws LeSelectException {

        AQG aqg = aqgNode.getAQG();
        VDGImpl vdg = (VDGImpl) aqg.getVDG();
        BlockExpression beRoot = aqg.getRootBlock();
        // Marks left on the VDG are cleared before the equivalence manager is built and the blocks
        // are walked.
        vdg.removeAllMarks();

        // Groups VDG variables into equivalence classes, which are used to recognise incoming
        // filters that the AQG already implies.
        EquivalenceManager<VariableVDGNode> equivManager = vdg.buildEquivalenceManager();

        for (FVDGNode filter : aqgToPush.getVDG().getFilters()) {
            // A filter is copied into the root block only if no equivalent one exists. The manager
            // is updated right after each copy, so later filters in this loop are also compared
            // against filters copied earlier.
            if (!PushSelectionUtility.hasEquivFilter(vdg, equivManager, beRoot, filter.getDisjunction())) {
                FVDGNode newFilter = (FVDGNode) PushSelectionUtility.copyToRoot(filter, vdg);
                vdg.updateEquivalenceManager(equivManager, newFilter);
            }
        }

        // Every block is processed with the same equivalence manager, in the order that
        // AQGUtil.generateBlockExpressionOrder returns.
        for (BlockExpression be : AQGUtil.generateBlockExpressionOrder(aqg)) {
            computeSelectionAndSolveBinding(cqg, aqgNode, aqg, be, equivManager, contexts, canDeduceFilters);

        }
        // Runs only after every block has queued its leaf selections.
        PushSelectionUtility.cleanPushedSelections(aqg);
    }

    public static void pushSelectionUnderPlanNode(CQG cqg, PlanNodeCQGNodeImpl cqgNode, SimpleAQG aqgToPush, List<PushSelectionContext> contexts, boolean canDeduceFilters) throws LeSelectException {

        CQGImpl cqgImpl = (CQGImpl) cqg;
        // The type is held as Object and compared with equals against each NodeType constant.
        Object nodeType = (cqgNode).getPlanNode().getNodeType();

        CQGNode parent = null;
        CQGLink[] incomings = cqgNode.getIncomingLinks();
        // parent stays null unless there is exactly one incoming link, and every "insert above"
        // step below is skipped when it is null.
        if (incomings.length == 1) {
            parent = incomings[0].getSource();
        }
        // Each union branch gets its own copy of the filters, because the union's output variables
        // map to different variables in each branch.
        if (NodeType.UNION.equals(nodeType) || NodeType.UNION_DISTINCT.equals(nodeType)) {
            // The selection can be pushed under the union.
            CQGNode[] subNodes = CQGPushSelectionRule.getSubNodes(cqgNode);
            for (int i = 0; i < subNodes.length; i++) {
                CQGNode subNode = subNodes[i];
                FVDGNode[] toPush = aqgToPush.getVDG().getFilters();
                // The copy is created against the union node, and its leaf is then repointed to
                // the branch node. The variable replacement below uses the loop index i, so branch
                // order must match the order returned by getSubNodes.
                SimpleAQG duplicateAQG = PushSelectionUtility.createSimpleAQG(toPush, cqgNode);
                duplicateAQG.replaceAQGLeaf(subNode);
                //Replace the duplicated AQG variables

                CQGPushSelectionRule.replaceVariablesUnderUnion(duplicateAQG, (UnionNode) (cqgNode.getPlanNode()), subNode, i);

                PushSelectionContext context = new PushSelectionContext(subNode, duplicateAQG);
                contexts.add(context);
            }

            // Runs after all branches are queued, and copies the constant bindings of the union's
            // access restriction down to the branches.
            CQGPushSelectionRule.solveVariablesUnderUnion(cqgNode);
        } else if (NodeType.GROUP_BY_AGGREGATE.equals(nodeType)) {
            //The selection can be pushed under an aggregation
            CQGNode subNode = cqgNode.getOutgoingLinks()[0].getDestination();
            PushSelectionContext context;
            // Only the part of the filters that is valid below the grouping goes to the child. The
            // full original set is also inserted above the aggregate node when it has a single
            // parent and the set is not empty.
            SimpleAQG aqgToPushOnSubnode = PushSelectionUtility.computeSelectionToPushUnderAggregate(aqgToPush, (GroupByAggregateNode) cqgNode.getPlanNode(), subNode, canDeduceFilters);

            if (parent != null && !aqgToPush.hasNoFilter()) {
                PushSelectionUtility.insertSimpleAQG(cqgImpl, parent, cqgNode, aqgToPush);
            }

            context = new PushSelectionContext(subNode, aqgToPushOnSubnode);
            contexts.add(context);
        } else if (NodeType.OUTER_JOIN.equals(nodeType)) {
            //The selection can be pushed under an outer join
            OJoinNode oJoin = (OJoinNode) cqgNode.getPlanNode();
            // Outgoing link 0 is taken as the left input and link 1 as the right input. Each side
            // gets its own computed subset, and the full set is also kept above the join.
            CQGNode leftNode = cqgNode.getOutgoingLinks()[0].getDestination();
            CQGNode rightNode = cqgNode.getOutgoingLinks()[1].getDestination();
            PushSelectionContext context;
            SimpleAQG selectionOnLeftnode;
            SimpleAQG selectionOnrightnode;
            selectionOnLeftnode = PushSelectionUtility.computeSelectionToPushUnderOuterJoin(aqgToPush, oJoin, leftNode, canDeduceFilters);
            selectionOnrightnode = PushSelectionUtility.computeSelectionToPushUnderOuterJoin(aqgToPush, oJoin, rightNode, canDeduceFilters);

            if (parent != null && !aqgToPush.hasNoFilter()) {
                PushSelectionUtility.insertSimpleAQG(cqgImpl, parent, cqgNode, aqgToPush);
            }
            context = new PushSelectionContext(leftNode, selectionOnLeftnode);
            contexts.add(context);
            context = new PushSelectionContext(rightNode, selectionOnrightnode);
            contexts.add(context);
        } else if (!CQGPushSelectionRule.canPushSelectionUnder(cqgNode)) {

            // Node types that reject pushing keep all pending filters above themselves. Their
            // children are still queued with empty AQGs, so AQG nodes further down are still
            // processed.
            if (parent != null && !aqgToPush.hasNoFilter()) {
                PushSelectionUtility.insertSimpleAQG(cqgImpl, parent, cqgNode, aqgToPush);
            }

            // there is no subselection here
            CQGNode[] subNodes = CQGPushSelectionRule.getSubNodes(cqgNode);
            for (int i = 0; i < subNodes.length; i++) {
                CQGNode subNode = subNodes[i];
                SimpleAQG newAqg = AQGFactory.createEmptyAQG();
                PushSelectionContext context = new PushSelectionContext(subNode, newAqg);
                contexts.add(context);
            }
            // Returns early; the other branches reach the end of the method anyway.
            return;
        } else {
            CQGNode[] subNodes = CQGPushSelectionRule.getSubNodes(cqgNode);
            // Remaining pushable types (for example DISTINCT, ORDER_BY, PROJECTION, STORE, ACCESS)
            // must have exactly one child. More than one child raises an internal exception.
            if (subNodes == null || subNodes.length > 1) {
                throw new LeSelectInternalException("Here, the current node must have only one child");
            }
            CQGNode subNode = subNodes[0];
            //the simpleAQGToInsert can pushed over the current node.

            FVDGNode[] toPush = aqgToPush.getVDG().getFilters();
            // The whole filter set passes through unchanged, rebuilt against the single child and
            // repointed to it.
            SimpleAQG newAqg = PushSelectionUtility.createSimpleAQG(toPush, subNode);
            newAqg.replaceAQGLeaf(subNode);
            PushSelectionContext context;
            context = new PushSelectionContext(subNode, newAqg);
            contexts.add(context);

        }
    }

    private static CQGNode[] getSubNodes(PlanNodeCQGNodeImpl node) throws LeSelectException {
        CQGLink[] subNodeLinks = node.getOutgoingLinks();
        CQGNode[] subNodes = new CQGNode[subNodeLinks.length];
        // Only UNION takes the second branch; UNION_DISTINCT falls into this first branch and
        // returns its direct children.
        if (!NodeType.UNION.equals(node.getPlanNode().getNodeType())) {
            for (int i = 0; i < subNodeLinks.length; i++) {
                subNodes[i] = subNodeLinks[i].getDestination();
            }
        } else {
            for (int i = 0; i < subNodeLinks.length; i++) {
                // Each branch of a union must be an AQG node or a PROJECTION plan node with
                // exactly one child, and that child is returned. For example, union → projection →
                // access yields the access node for that slot.
                CQGNode projectionNode = subNodeLinks[i].getDestination();
                if (projectionNode.getType() != CQGNode.AQG) {
                    NodeType type = ((PlanNodeCQGNodeImpl) projectionNode).getPlanNode().getNodeType();
                    if (!NodeType.PROJECTION.equals(type)) {
                        throw new LeSelectInternalException("There is no projection under an union");
                    }
                }
                CQGLink[] linksUnder = projectionNode.getOutgoingLinks();
                if (linksUnder.length != 1) {
                    throw new LeSelectInternalException("There is " + linksUnder.length + " under a projection");
                }
                subNodes[i] = linksUnder[0].getDestination();
            }
        }
        return subNodes;
    }

    public static void computeSelectionAndSolveBinding(CQGImpl cqg, CQGNode aqgNode, AQG aqg, BlockExpression be, EquivalenceManager<VariableVDGNode> equivManager, List<PushSelectionContext> contexts,
            boolean canDeduceFilters) throws LeSelectException {

        // The order matters: extra filters are derived and constants compacted first, then
        // bindings are solved, and only then are leaf selections computed, so leaf selections are
        // computed from the already processed block.
        PushSelectionUtility.computeAdditionalFilters(aqg, be, equivManager, canDeduceFilters);
        AQGUtil.compactConstants(be);

        // solve the binding constraint
        PushSelectionUtility.solveBindingPatternBySelection(cqg, aqgNode, aqg, be, equivManager);

        // Compute the selection to push to the leaves
        for (CQGNode leaf : be.getLeaves()) {
            // Each leaf gets its own AQG and is queued, to be handled later in breadth-first
            // order.
            SimpleAQG pushedAqg = PushSelectionUtility.computeSelectionToPushOnLeaf(aqg, be, leaf, equivManager, canDeduceFilters);
            PushSelectionContext context = new PushSelectionContext(leaf, pushedAqg);
            contexts.add(context);
        }
    }

    public static boolean canPushSelectionUnder(CQGNode node) throws LeSelectException {

        // AQG nodes always accept pushed selections.
        if (node.getType() == CQGNode.AQG) {
            return true;
        }

        PlanNode planNode = ((PlanNodeCQGNodeImpl) node).getPlanNode();
        NodeType nodeType = planNode.getNodeType();

        // A plain AGGREGATE rejects pushing while GROUP_BY_AGGREGATE accepts it. Any type not
        // listed here also returns false.
        if (NodeType.AGGREGATE.equals(nodeType)) {
            return false;
        }
        if (NodeType.UNION.equals(nodeType)) {
            return true;
        }
        if (NodeType.UNION_DISTINCT.equals(nodeType)) {
            return true;
        }
        if (NodeType.OUTER_JOIN.equals(nodeType)) {
            return true;
        }
        if (NodeType.GROUP_BY_AGGREGATE.equals(nodeType)) {
            return true;
        }
        if (NodeType.DISTINCT.equals(nodeType)) {
            return true;
        }
        if (NodeType.ORDER_BY.equals(nodeType)) {
            return true;
        }
        if (NodeType.PROJECTION.equals(nodeType)) {
            return true;
        }
        if (NodeType.CACHE_NODE.equals(nodeType)) {
            return true;
        }
        if (NodeType.STORE.equals(nodeType)) {
            return true;
        }
        if (NodeType.ACCESS.equals(nodeType)) {
            return true;
        }
        if (NodeType.TARGET_TABLE_ACCESS_RESTRICTION_NODE.equals(nodeType)) {
            return true;
        }
        return false;
    }

    /**
     * Rewrites filters written on the union's output variables into the variables of one branch.
     * For example, if an output set variable holds [a0, a1], a filter pushed to branch 1 is
     * rewritten onto a1.
     */
    static void replaceVariablesUnderUnion(SimpleAQG pushedAqg, UnionNode unionNode, CQGNode childNode, int childIndex) throws LeSelectException {
        VDGImpl vdg = (VDGImpl) pushedAqg.getVDG();

        // first ,we should get the PlanSetVariable appearing under the union
        List<PlanVariable> oldVars = unionNode.getOutputVariables();
        // now we retrieve the new PlanVariable
        List<PlanVariable> newVars = new ArrayList<PlanVariable>();
        for (int i = 0; i < oldVars.size(); i++) {
            // Every union output variable is cast to PlanSetVariable and indexed by the branch
            // position, so each set must have at least childIndex + 1 entries.
            newVars.add(((PlanSetVariable) oldVars.get(i)).getVariables()[childIndex]);
        }
        pushedAqg.replaceVariables(oldVars, newVars);
    }

    private static void solveVariablesUnderUnion(PlanNodeCQGNodeImpl cqgUnionNode) throws LeSelectException {
        // Only union plan nodes carry bindings to propagate here; anything else is ignored.
        if (!(cqgUnionNode.getPlanNode() instanceof UnionNode)) {
            return;
        }
        // Without an access restriction on the union, there are no solved constants to copy.
        AccessRestrictionNode access = cqgUnionNode.getAccessRestriction();
        if (access == null) {
            // no access restriction on the union
            return;
        }
        CQGNode[] subNodes = CQGPushSelectionRule.getSubNodes(cqgUnionNode);

        // union variable by union variable, propagate the equality to children
        // this is not optimum : we propagate in children equality not really
        // useful
        for (PlanVariable unionVariable : access.getResolvedVariablesWithConstants()) {
            PlanSetVariable setVar = (PlanSetVariable) unionVariable;
            PlanVariable[] equivVar = setVar.getVariables();
            List<PlanEvalVariable> constants = access.getSolutionWithConstants(unionVariable);

            for (int index = 0; index < subNodes.length; index++) {
                AccessRestrictionNode subAcccess = subNodes[index].getAccessRestriction();
                if (subAcccess != null) {
                    // Each branch receives its own duplicated constant list, so branches never
                    // share the same eval variables. Branches without an access restriction are
                    // skipped.
                    subAcccess.setBindingSolvedWithConstants(equivVar[index], CQGPushSelectionRule.duplicate(constants));
                }
            }
        }
    }

    /**
     * Null input gives null. Otherwise each constant's expression is duplicated with
     * duplicateForEval and wrapped in a new eval variable created by that constant's own plan
     * tree.
     */
    private static List<PlanEvalVariable> duplicate(List<PlanEvalVariable> constants) throws LeSelectException {
        if (constants == null) {
            return null;
        }
        List<PlanEvalVariable> result = new ArrayList<PlanEvalVariable>();
        for (PlanEvalVariable constant : constants) {
            PlanTree planTree = constant.getPlanTree();
            result.add(planTree.createEvalVariable(constant.getExpression().duplicateForEval()));
        }
        return result;
    }

    /**
     * One queue entry: a graph node paired with the filters waiting to be pushed into it.
     */
    private static class PushSelectionContext {

        SimpleAQG pushableAQG;

        CQGNode cqgNode;

        public PushSelectionContext(CQGNode cqgNode, SimpleAQG pushableAQG) {
            this.pushableAQG = pushableAQG;
            this.cqgNode = cqgNode;
        }

        public SimpleAQG getPushableAQG() {
            return pushableAQG;
        }

        public CQGNode getCQGNode() {
            return cqgNode;
        }
    }
}
