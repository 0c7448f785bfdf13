package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMark;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGObjectMarkImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code ComputeMaximalGbAggToPush} implements an optimization used as a helper by the
 * {@link com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate.PushGbAggOnSourcesRule push GbAgg on sources}
 * rule.
 */
public class ComputeMaximalGbAggToPush
{
    /**
     * Variable roles
     */
    private enum ROLE
    {
        GROUPING,
        EF,
        AGGREGATE,
        OTHER
    };

    /**
     * Compute maximal GbAgg by following columns path in the VDG
     * 
     * @param cqg
     *            the cqg to optimize
     * @return the source nodes on which a group by aggregate was pushed
     * @throws LeSelectException
     */
    public static List<CQGNode> computeMaximalGbAggOnSources(CQG cqg) throws LeSelectException
    {
        List<CQGNode> result = new ArrayList<CQGNode>();
        List<CQGNode> nodesToProcess = new ArrayList<CQGNode>();
        nodesToProcess.add(cqg.getRoot());
        while (!nodesToProcess.isEmpty())
        {
            // Breadth-first walk: nodes are taken from the front and their sub-nodes appended at
            // the end, so a parent's annotation is always attached before its children are visited
            // and read it.
            CQGNode currentNode = nodesToProcess.remove(0);
            // Any node that is not local is treated as a source leaf; its annotation is turned
            // into a local one only if the source's capabilities allow it.
            if (!currentNode.getLocalization().isLocal())
            {
                // node on source
                if (pushMaximalGbAggOnSource(currentNode))
                {
                    result.add(currentNode);
                }
            }
            else
            {
                // non optimized, non materialized node on federator
                if (currentNode.isOptimized())
                {
                    continue;
                }
                // Type code 0 is the only case handled as an AQG block; every other local node is
                // cast to a plan-node wrapper.
                if (currentNode.getType() == CQGNode.AQG)
                {
                    // AQG block
                    AQGCQGNodeImpl aqgNode = (AQGCQGNodeImpl) currentNode;
                    pushMaximalGbAgg(aqgNode);
                }
                else
                {
                    // Cross source plan
                    // No plankNode or no sub plannode
                    if (currentNode.getOutgoingLinks().length == 0)
                    {
                        continue;
                    }
                    PlanNode planNode = ((PlanNodeCQGNodeImpl) currentNode).getPlanNode();
                    NodeType type = planNode.getNodeType();
                    if (type == NodeType.AGGREGATE || type == NodeType.GROUP_BY_AGGREGATE)
                    {
                        pushMaximalGbAgg(currentNode, (AggregateNode) planNode);
                    }
                    else if (type == NodeType.UNION)
                    {
                        pushMaximalGbAgg(currentNode, (UnionNode) planNode);
                    }
                    else if (type == NodeType.PROJECTION)
                    {
                        pushMaximalGbAgg(currentNode, (ProjectionNode) planNode);
                    }
                    else if (type == NodeType.OUTER_JOIN)
                    {
                        OJoinNode ojNode = (OJoinNode) planNode;
                        // Only outer join type 12 is accepted here; any other outer join type
                        // reaching this point aborts optimization with an exception.
                        if (ojNode.getOuterJoinType() != OJoinNode.FULL)
                        {
                            throw new LeSelectException("Internal Error.");
                        }
                        pushMaximalGbAgg(currentNode, (OJoinNode) planNode);
                    }
                    else if (type == NodeType.CACHE_NODE)
                    {
                        pushMaximalGbAgg(currentNode, (CacheNode) planNode);
                    }
                    else
                    {
                        // Unsupported plan node types only leave a trace; their sub-nodes are
                        // still queued and receive no annotation from this node.
                        TraceLog.S("Rule is not applied for " + type);
                    }
                }
            }
            // Sub-nodes are queued even after a node on a source was handled or a plan type was
            // skipped, so every node below the root is visited exactly once per reachable path.
            nodesToProcess.addAll(currentNode.getSubNodes());
        }

        return result;
    }

    /**
     * Algorithm for one group by agg block
     * 
     * @param aqgNode
     *            an aqg cqg node
     * @throws LeSelectException
     */
    private static void pushMaximalGbAgg(AQGCQGNodeImpl aqgNode) throws LeSelectException
    {
        // Without a group-by-aggregate annotation from above there is nothing to push into this
        // block.
        GbAggAnnotation parentAgg = (GbAggAnnotation) aqgNode.getAnnotation(CQGAnnotationType.GBAGG);
        if (parentAgg == null)
        {
            return;
        }
        AQG aqg = aqgNode.getAQG();
        // Compute roles of all VDG variable nodes
        computeVariableRoles(aqg, parentAgg.getGroupingVariables(), parentAgg.getAggregateInputs());
        // Attach maximal GbAgg on leaves
        for (CQGNode leaf : aqg.getLeaves())
        {

            GbAggAnnotation leafAnnotation = computeMaximalGb(aqg, parentAgg, leaf);
            // A leaf gets an annotation only if at least one grouping variable was found; an
            // annotation with only aggregates is dropped.
            if (leafAnnotation.getGroupingVariables().size() != 0)
            {
                leaf.attachAnnotation(leafAnnotation);
            }
        }

    }

    /**
     * Splits the parent annotation across union branches. Precondition: the union's equal-variable
     * sets and the CQG sub-nodes list the branches in the same order as the plan sub-nodes, since
     * index i is used for all three.
     */
    private static void pushMaximalGbAgg(CQGNode unionCQGNode, UnionNode unionNode) throws LeSelectException
    {
        GbAggAnnotation parentAgg = (GbAggAnnotation) unionCQGNode.getAnnotation(CQGAnnotationType.GBAGG);
        if (parentAgg == null)
        {
            return;
        }

        // Init. annotations for leaves
        PlanNode[] unionLeaves = unionNode.getSubnodes();
        GbAggAnnotation[] leafAnnotations = new GbAggAnnotation[unionLeaves.length];
        for (int i = 0; i < unionLeaves.length; i++)
        {
            leafAnnotations[i] = new GbAggAnnotation();
        }

        // These flags are reset for every aggregate input below; the initial values are only
        // defaults.
        boolean allICH = true;
        boolean hasDS = false;

        // Grouping variables
        for (PlanVariable groupingVar : parentAgg.getGroupingVariables())
        {
            PlanSetVariable eqPlanSetVar = unionNode.getEqualVariable(groupingVar);
            PlanVariable[] grouppingPlanSetVar = eqPlanSetVar.getVariables();
            // Grouping variables are copied position by position, so each branch groups on its own
            // column that maps to the same union output.
            for (int i = 0; i < unionLeaves.length; i++)
            {
                leafAnnotations[i].addGroupingVariable(grouppingPlanSetVar[i]);
            }
        }
        // Aggregates
        for (PlanVariable aggVar : parentAgg.getAggregateInputs())
        {
            // Per input: allICH stays true only if every function on it is ICH, and hasDS becomes
            // true if any of them is duplicate sensitive.
            allICH = true;
            hasDS = false;

            // Get aggregate list
            List<Aggregate> aggFuncs = parentAgg.getAggregateFunctions(aggVar);

            // Get info about agg functions
            PlanSetVariable eqPlanSetVar = unionNode.getEqualVariable(aggVar);
            PlanVariable[] aggPlanSetVar = eqPlanSetVar.getVariables();
            for (Aggregate aggFunction : aggFuncs)
            {

                // algebraically ICH
                if (!isICH(aggFunction.getAggregateFunction(), aggFunction.isAggregateWithDistinct()))
                {
                    allICH = false;
                }
                // DS
                if (PushGbAggOnSourcesRule.isDuplicateSensitive(aggFunction.getAggregateFunction(),
                    aggFunction.isAggregateWithDistinct()))
                {
                    hasDS = true;
                }
            }

            // All functions are ICH, so partial aggregates can be pushed into each branch and
            // recombined above the union.
            if (allICH)
            { // Push aggregates
                for (int i = 0; i < unionLeaves.length; i++)
                {
                    PlanVariable leafInput = aggPlanSetVar[i];

                    boolean isGrouping = leafAnnotations[i].isGroupingVariables(leafInput);
                    if (!isGrouping)
                    {
                        leafAnnotations[i].addAggregate(leafInput, aggFuncs);
                    }
                    else if (hasDS)
                    {
                        leafAnnotations[i].setDuplicationFactor(true);
                    }
                }
            }
            else
            { // Do not push aggregates
                for (int i = 0; i < unionLeaves.length; i++)
                {
                    PlanVariable leafInput = aggPlanSetVar[i];
                    // Remove agg
                    boolean isAggregated = leafAnnotations[i].isAggregateInput(leafInput);
                    if (isAggregated)
                    {
                        leafAnnotations[i].removeAggregate(leafInput);
                    }
                    // Add grouping var
                    leafAnnotations[i].addGroupingVariable(aggPlanSetVar[i]);
                    // Grouping on the input collapses duplicates, so a duplicate-sensitive
                    // function needs the duplication factor to keep its result correct.
                    if (hasDS)
                    {
                        leafAnnotations[i].setDuplicationFactor(true);
                    }
                }
            }
        }

        // A duplication factor required by the parent must also be produced by every branch.
        boolean propagatedDuplicationFactor = parentAgg.hasDuplicationFactor();

        // Update CQG nodes (leaves)
        for (int i = 0; i < unionLeaves.length; i++)
        {
            // The sub-node list is fetched inside the loop but is the same for every branch; it
            // must have at least as many entries as the union has plan sub-nodes.
            List<CQGNode> leafNodes = unionCQGNode.getSubNodes();
            // Propagate duplication factor
            if (propagatedDuplicationFactor)
            {
                leafAnnotations[i].setDuplicationFactor(true);
            }
            // The annotation is attached even when empty, since there can be a
            // duplication factor on grouping attributes
            leafNodes.get(i).attachAnnotation(leafAnnotations[i]);
        }
    }

    /**
     * A projection does not change grouping, so the parent annotation is passed unchanged to every
     * sub-node, and the same annotation object is shared by all of them.
     */
    private static void pushMaximalGbAgg(CQGNode projectCQGNode, ProjectionNode projectNode)
        throws LeSelectException
    {
        GbAggAnnotation parentAgg = (GbAggAnnotation) projectCQGNode.getAnnotation(CQGAnnotationType.GBAGG);
        if (parentAgg == null)
        {
            return;
        }
        for (CQGNode leafNode : projectCQGNode.getSubNodes())
        {
            leafNode.attachAnnotation(parentAgg);
        }
    }

    /**
     * A cache node passes the parent annotation unchanged to every sub-node, sharing the same
     * annotation object.
     */
    private static void pushMaximalGbAgg(CQGNode cacheCQGNode, CacheNode cacheNode)
        throws LeSelectException
    {
        GbAggAnnotation parentAgg = (GbAggAnnotation) cacheCQGNode.getAnnotation(CQGAnnotationType.GBAGG);
        if (parentAgg == null)
        {
            return;
        }
        for (CQGNode leafNode : cacheCQGNode.getSubNodes())
        {
            leafNode.attachAnnotation(parentAgg);
        }
    }

    /**
     * Derives a separate annotation for each side of the outer join from the parent annotation.
     */
    private static void pushMaximalGbAgg(CQGNode fojCQGNode, OJoinNode fojNode)
        throws LeSelectException
    {
        GbAggAnnotation parentAgg = (GbAggAnnotation) fojCQGNode.getAnnotation(CQGAnnotationType.GBAGG);
        if (parentAgg == null)
        {
            return;
        }

        for (CQGNode leaf : fojCQGNode.getSubNodes())
        {
            GbAggAnnotation leafAnnotation = computeMaximalGb(fojCQGNode, fojNode, parentAgg, leaf);
            // A side is left without annotation only when it has neither grouping variables nor a
            // duplication factor; an annotation with a duplication factor alone is still attached.
            if (leafAnnotation.getGroupingVariables().size() == 0 && !leafAnnotation.hasDuplicationFactor())
            {
                continue;
            }
            leaf.attachAnnotation(leafAnnotation);
        }
    }

    /**
     * Compute variable roles for an AQG using grouping inputs and aggregate inputs
     * 
     * @param aqg
     *            an aqg
     * @param groupingInputs
     *            grouping input variables
     * @param aggregateInputs
     *            aggregate input variables
     * @throws LeSelectException
     */
    private static void computeVariableRoles(AQG aqg, List<PlanVariable> groupingInputs,
        List<PlanVariable> aggregateInputs) throws LeSelectException
    {

        // Remove all previous marks
        VDG vdg = aqg.getVDG();
        // Order matters: grouping marks go first, so EF and aggregate coloring skip variables that
        // already have a mark; a variable is never recolored by a later step.
        vdg.removeAllMarks();

        colorGroupingVariables(aqg, groupingInputs);

        colorEFVariables(aqg);

        colorAggregateVariables(aqg, aggregateInputs);
    }

    /**
     * @param aqg
     * @param groupingInputs
     * @throws LeSelectException
     */
    private static void colorGroupingVariables(AQG aqg, List<PlanVariable> groupingInputs)
        throws LeSelectException
    {
        // Grouping Variables
        VDG vdg = aqg.getVDG();
        // Equivalent variables must share the grouping role; otherwise a join on equal columns
        // could put one of them into an aggregate.
        EquivalenceManager<VariableVDGNode> equivManager = vdg.buildEquivalenceManager();

        VDGMark gColor = new VDGObjectMarkImpl<ROLE>(ROLE.GROUPING);
        for (PlanVariable gvar : groupingInputs)
        {
            VariableVDGNode g = vdg.getVariable(gvar);
            g.attachMark(gColor);

            // Extends by equivalence
            extendColorByEquivalence(g, gColor, equivManager);
        }

        // Generate order to process
        for (BlockExpression be : AQGUtil.generateBlockExpressionOrder(aqg))
        {
            BlockExtension loj = aqg.getExportingBlock(be);
            if (loj == null)
            {
                continue;
            }
            for (LOFVDGNode lof : vdg.getLof(loj)) // VDG AQG specialization
            {
                // Implicit assertion if lof node in one of the preceding
                // positions is not grouping variable,than it is not
                // attached to the any planNode and should appear
                // only "preserved" == "nullable"
                lof.getIncomingLinks();
                // Color crosses an outer join only for a simple variable equality on both sides;
                // for other conditions the nullable side keeps its own role.
                if (lof.isSimpleVariableEqualityOnBothSides())
                {
                    VariableVDGNode preservedVar = vdg.getOnePreserved(lof);
                    @SuppressWarnings("unchecked")
                    VDGObjectMarkImpl<ROLE> color =
                        (VDGObjectMarkImpl<ROLE>) preservedVar.getMark(VDGMarkType.OBJECT);
                    // Only the grouping role is copied to the nullable side; EF or aggregate roles
                    // are never propagated this way.
                    if (color != null && color.getObject() == ROLE.GROUPING)
                    {
                        VariableVDGNode nullableVar = vdg.getOneNullable(lof);
                        nullableVar.attachMark(color);
                        // Extends by equivalence
                        extendColorByEquivalence(nullableVar, color, equivManager);
                    }
                }
            }
        }
    }

    /**
     * @param variable
     * @param color
     * @param equivManager
     */
    private static void extendColorByEquivalence(VariableVDGNode variable, VDGMark color,
        EquivalenceManager<VariableVDGNode> equivManager)
    {
        // Marks every member of the variable's equivalence class, including the variable itself,
        // with the same color.
        for (VariableVDGNode equivVar : equivManager.getEquivalenceClass(variable).getElements())
        {
            equivVar.attachMark(color);
        }
    }

    /**
     * @param aqg
     * @throws LeSelectException
     */
    private static void colorEFVariables(AQG aqg) throws LeSelectException
    {
        // EFVariables
        VDG vdg = aqg.getVDG();
        VDGMark efColor = new VDGObjectMarkImpl<ROLE>(ROLE.EF);
        // Only unmarked leaf variables can become EF, so a grouping variable is never turned into
        // EF.
        for (VVDGNode vNode : vdg.getLeafVariables())
        {
            if (vNode.getMark(VDGMarkType.OBJECT) == null)
            {
                // Used by materialized node, or to compute one
                if (isUsedInAQG(vNode))
                {
                    vNode.attachMark(efColor);
                }
            }
        }
    }

    /**
     * Returns if node used by another part of the AQG.
     * 
     * <p>
     * If a leaf variable node in the VDG is an EF variable, then the color should be
     * propagated to the variables of the contained plan node (if any).Then we can look at
     * the VDGNode "after" this point and infer easily if the variable is used either by a
     * predicate node, a correlation node a plan node or not.
     * 
     * @param node
     * @return true if a node reached through the outgoing links uses the node
     */
    private static boolean isUsedInAQG(VDGNode node)
    {
        // Returns true as soon as one outgoing path reaches a node of type 3, 4, 5 or 7; type 6
        // nodes are followed recursively, and all other types end that path.
        for (VDGLink linkOut : node.getOutgoingLinks())
        {
            switch (linkOut.getDestination().getType())
            {
                case VDGNodeTypes.E:
                case VDGNodeTypes.F:
                case VDGNodeTypes.LOF:
                case VDGNodeTypes.P:
                    return true;
                case VDGNodeTypes.LOE:
                {
                    // Recursively test
                    if (isUsedInAQG(linkOut.getDestination()))
                    {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * @param aqg
     * @param aggregateInputs
     * @throws LeSelectException
     */
    private static void colorAggregateVariables(AQG aqg, List<PlanVariable> aggregateInputs)
        throws LeSelectException
    {
        // Aggregate Variables
        VDG vdg = aqg.getVDG();
        VDGMark aggColor = new VDGObjectMarkImpl<ROLE>(ROLE.AGGREGATE);
        for (PlanVariable var : aggregateInputs)
        {
            VariableVDGNode node = vdg.getVariable(var);
            // A variable already colored as grouping or EF stays that way, even when it is also an
            // aggregate input.
            if (node.getMark(VDGMarkType.OBJECT) != null)
            {
                continue;
            }
            // An aggregate can only be inserted in a leaf MQG
            // Freeness condition is already checked algorithmically when
            // attaching GbAgg
            node.attachMark(aggColor);
        }
    }

    /**
     * Compute a leaf GbAggAnnotation.
     * 
     * @param aqg
     *            the aqg to process
     * @param parentAgg
     *            the parent annotation propagated
     * @param leaf
     *            the leaf where to propagate
     * @return resulting annotation
     */
    private static GbAggAnnotation computeMaximalGb(AQG aqg, GbAggAnnotation parentAgg,
        CQGNode leaf)
    {
        VDG vdg = aqg.getVDG();
        GbAggAnnotation leafAgg = new GbAggAnnotation();

        // Aggregate inputs are collected first and decided after the loop, because the decision
        // depends on hasGR, which any EF variable in the leaf can set.
        List<VVDGNode> aggInputVars = new ArrayList<VVDGNode>();
        // hasGR records that the leaf groups on an extra EF column, which splits groups finer than
        // the parent; only ICVR functions can then still be pushed.
        boolean hasGR = false;

        // Group by variables and distinguish aggregate inputs
        for (VVDGNode vNode : vdg.getLeafVariables(leaf))
        {
            @SuppressWarnings("unchecked")
            VDGObjectMarkImpl<ROLE> color = (VDGObjectMarkImpl<ROLE>) vNode.getMark(VDGMarkType.OBJECT);
            if (color != null)
            {
                ROLE role = color.getObject();
                switch (role)
                {
                    case GROUPING:
                    {
                        leafAgg.addGroupingVariable(vNode.getPlanVariable());
                        break;
                    }
                    case EF:
                    {
                        leafAgg.addGroupingVariable(vNode.getPlanVariable());
                        hasGR = true;
                        break;
                    }
                    // A variable with no mark, or with OTHER, is neither grouped nor aggregated in
                    // the leaf.
                    case AGGREGATE:
                    {
                        aggInputVars.add(vNode);
                    }
                }
            }
        }
        // For aggregate inputs determine what is the best option (see formula)
        for (VVDGNode aggInputVar : aggInputVars)
        {
            PlanVariable planInputVar = aggInputVar.getPlanVariable();
            List<Aggregate> aggFuncs = parentAgg.getAggregateFunctions(planInputVar);
            boolean allICVR = true;
            boolean allICV = true;
            for (Aggregate aggFunc : aggFuncs)
            {
                if (!isICVR(aggFunc.getAggregateFunction(), aggFunc.isAggregateWithDistinct()))
                {
                    allICVR = false;
                }
                // No need to change this code later since we suppose that all
                // aggregate functions implements algebraic decomposition
                if (!isICV(aggFunc.getAggregateFunction(), aggFunc.isAggregateWithDistinct()))
                {
                    allICV = false;
                }
            }
            // Push when the leaf groups exactly like the parent and all functions are ICV, or when
            // it groups finer and all functions are ICVR. Since ICV is always true, without EF
            // columns every aggregate is pushed.
            if ((!hasGR && allICV) || (hasGR && allICVR))
            { // PUSH
                leafAgg.addAggregate(planInputVar, aggFuncs);
            }
            else
            { // DO NOT PUSH
                // An aggregate that cannot be pushed becomes a grouping column so its values still
                // reach the parent unchanged.
                leafAgg.addGroupingVariable(planInputVar);
            }
        }
        // Duplication factor, by optimization
        boolean requiredDF = parentAgg.hasDuplicationFactor();
        // Example: if the parent has SUM on x and x became a grouping column here, duplicates of x
        // are collapsed, so a duplicate-sensitive function on x needs the duplication factor to
        // restore counts.
        if (!requiredDF)
        {
            // Set DF true if it at least one aggregate is lost
            List<PlanVariable> parentAggInputs = parentAgg.getAggregateInputs();
            List<PlanVariable> leafAggInputs = leafAgg.getAggregateInputs();
            // Stops at the first lost input with a duplicate-sensitive function, since one such
            // input is enough to need the factor.
            for (PlanVariable parentAggInput : parentAggInputs)
            {
                if (!leafAggInputs.contains(parentAggInput))
                {
                    for (Aggregate aggFunc : parentAgg.getAggregateFunctions(parentAggInput))
                    {
                        if (PushGbAggOnSourcesRule.isDuplicateSensitive(aggFunc.getAggregateFunction(),
                            aggFunc.isAggregateWithDistinct()))
                        {
                            requiredDF = true;
                            break;
                        }
                    }
                }
                if (requiredDF)
                {
                    break;
                }
            }
        }
        leafAgg.setDuplicationFactor(requiredDF);
        return leafAgg;
    }

    /**
     * @param cqgFOJNode
     * @param planFOJNode
     * @param parentAgg
     * @param leaf
     * @return resulting annotation
     * @throws LeSelectException
     */
    private static GbAggAnnotation computeMaximalGb(CQGNode cqgFOJNode, OJoinNode planFOJNode, GbAggAnnotation parentAgg,
        CQGNode leaf) throws LeSelectException
    {
        // Resulting group by annotation
        GbAggAnnotation leafAgg = new GbAggAnnotation();
        boolean hasGR = false;

        // Variable at the origin of the leaf
        List<PlanVariable> leafVars = leaf.getOutputVariables();
        List<PlanVariable> remainingLeafVars = new ArrayList<PlanVariable>();
        // Grouping variables of the parentagg
        List<PlanVariable> groupingVars = parentAgg.getGroupingVariables();
        // Variables used by the FOJPredicate
        List<PlanVariable> usedFOJvars = planFOJNode.getUsedVariables();
        // Group by variables and distinguish aggregate inputs
        for (PlanVariable aVar : leafVars)
        {
            // Parent grouping variables stay grouping variables on this side of the join.
            if (groupingVars.contains(aVar))
            {
                leafAgg.addGroupingVariable(aVar);
            }
            else
            {
                // Variables used by the join predicate must stay grouped so the join can still
                // match rows; this makes the grouping finer than the parent's, hence hasGR.
                if (usedFOJvars.contains(aVar))
                {
                    leafAgg.addGroupingVariable(aVar);
                    hasGR = true;
                }
                else
                {
                    remainingLeafVars.add(aVar);
                }
            }
        }
        // Distinguish aggregate inputs
        List<PlanVariable> aggregatesInput = parentAgg.getAggregateInputs();
        // Only variables that are neither grouped nor used by the join can become pushed
        // aggregates; other remaining variables are dropped from the annotation.
        for (PlanVariable aVar : remainingLeafVars)
        {
            if (aggregatesInput.contains(aVar))
            {
                List<Aggregate> aggFuncs = parentAgg.getAggregateFunctions(aVar);
                boolean allICVR = true;
                boolean allICV = true;
                for (Aggregate aggFunc : aggFuncs)
                {
                    if (!isICVR(aggFunc.getAggregateFunction(), aggFunc.isAggregateWithDistinct()))
                    {
                        allICVR = false;
                    }
                    // No need to change this code later since we suppose that all
                    // aggregate functions implements algebraic decomposition
                    if (!isICV(aggFunc.getAggregateFunction(), aggFunc.isAggregateWithDistinct()))
                    {
                        allICV = false;
                    }
                }
                // Same rule as for AQG leaves: exact grouping needs ICV, finer grouping needs
                // ICVR.
                if ((!hasGR && allICV) || (hasGR && allICVR))
                { // PUSH
                    leafAgg.addAggregate(aVar, aggFuncs);
                }
                else
                { // DO NOT PUSH
                    leafAgg.addGroupingVariable(aVar);
                }
            }
        }
        // Duplication factor, by optimization
        boolean requiredDF = parentAgg.hasDuplicationFactor();
        // A parent aggregate input not aggregated on this side, for example one coming from the
        // other side of the join, also sets the factor if it has a duplicate-sensitive function.
        if (!requiredDF)
        {
            // Set DF true if it at least one aggregate is lost
            List<PlanVariable> parentAggInputs = parentAgg.getAggregateInputs();
            List<PlanVariable> leafAggInputs = leafAgg.getAggregateInputs();
            for (PlanVariable parentAggInput : parentAggInputs)
            {
                if (!leafAggInputs.contains(parentAggInput))
                {
                    for (Aggregate aggFunc : parentAgg.getAggregateFunctions(parentAggInput))
                    {
                        if (PushGbAggOnSourcesRule.isDuplicateSensitive(aggFunc.getAggregateFunction(),
                            aggFunc.isAggregateWithDistinct()))
                        {
                            requiredDF = true;
                            break;
                        }
                    }
                }
                if (requiredDF)
                {
                    break;
                }
            }
        }
        leafAgg.setDuplicationFactor(requiredDF);
        return leafAgg;
    }

    /**
     * Build an annotation containing all possible group by aggregate on a planAgg node
     * 
     * @param aggCQGNode
     *            the aggregate cqg node containing the planNode
     * @param aggNode
     *            the agg node
     * @throws LeSelectException
     */
    private static void pushMaximalGbAgg(CQGNode aggCQGNode, AggregateNode aggNode)
        throws LeSelectException
    {
        // Process aggregates
        GbAggAnnotation annotation = new GbAggAnnotation();
        List<PlanAggregatVariable> aggs = aggNode.getAggregateVariables();
        for (PlanAggregatVariable agg : aggs)
        {
            // Function code 1 is not pushed as is; it is replaced by two pushed aggregates with
            // codes 5 and 2 on the same input and with the same distinct clause.
            if (agg.getAggregateFunction() == AggregateFunction.AVG)
            {
                // This function is decomposed into two pushed aggregates
                annotation.addAggregate(agg.getInputVariable(), new Aggregate(agg
                    .getInputVariable(), AggregateFunction.SUM, agg.getDistinctClause()));
                annotation.addAggregate(agg.getInputVariable(), new Aggregate(agg
                    .getInputVariable(), AggregateFunction.COUNT, agg.getDistinctClause()));
            }
            else
            {
                annotation.addAggregate(agg.getInputVariable(), new Aggregate(agg
                    .getInputVariable(), agg.getAggregateFunction(), agg.getDistinctClause()));
            }
        }

        // Process group bys
        if (aggNode instanceof GroupByAggregateNode)
        {
            GroupByAggregateNode gbNode = (GroupByAggregateNode) aggNode;
            List<PlanVariable> gbVars = gbNode.getGroupByVariables();
            for (PlanVariable gbVar : gbVars)
            {
                annotation.addGroupingVariable(gbVar);
            }
        }

        // Set duplication factor to false
        annotation.setDuplicationFactor(false);
        List<CQGNode> subNodes = aggCQGNode.getSubNodes();
        // Only the first sub-node receives the annotation; with no sub-node nothing is attached.
        if (subNodes.size() > 0)
        {
            subNodes.get(0).attachAnnotation(annotation);
        }
    }

    /**
     * Generates maximal group by aggregate on source
     * 
     * @param cqgLeaf
     *            the CQG leaf
     * @return true if successful
     * @throws LeSelectException
     */
    private static boolean pushMaximalGbAggOnSource(CQGNode cqgLeaf)
        throws LeSelectException
    {
        // Create a capability checker to generate SQL
        PlanTree planTree = cqgLeaf.getCQG().getPlanTree();
        Localization localization = cqgLeaf.getLocalization();
        Capabilities cap = localization.getWrapperCapabilities();
        CapabilitiesChecker checker = new CapabilitiesChecker(cap, planTree.getCompCollation(),
            planTree.getSortCollation());

        // Don't apply computation if we cannot push on the locator
        if (!checker.canPushOn(cqgLeaf.getAccessRestriction()))
        {
            return false;
        }

        // Bind queries are not considered
        if (CQGNodeType.getType(cqgLeaf) == CQGNodeType.BIND_QUERY)
        {
            return false;
        }

        // Check if we have group by aggregate annotation
        GbAggAnnotation annotationBeforeLoc = (GbAggAnnotation) cqgLeaf
            .getAnnotation(CQGAnnotationType.GBAGG);
        if (annotationBeforeLoc == null)
        {
            return false;
        }

        // For this source kind every grouping and aggregate column must belong to the single table
        // found in the pipe chain, and capabilities are checked per column.
        boolean isNWBI = cap.isNWBI();
        String tableNameForNWBI = null;
        List<PlanTableVariable> columnsForNWBI = null;
        if (isNWBI)
        {
            // When source is NWBI
            // 1. Skip if there is a group by aggregate in the pipeChain
            if (CQGUtil.hasGroupByAggregate(cqgLeaf))
            {
                return false;
            }

            // 2. Get the list of all columns of the table
            columnsForNWBI = CQGUtil.getPlanTableVariableInPipeChain(cqgLeaf);
            if (columnsForNWBI == null || columnsForNWBI.size() == 0)
            {
                return false;
            }
            // The table name is taken from the first column; all columns are assumed to belong to
            // that table.
            tableNameForNWBI = columnsForNWBI.get(0).getTable().getName();
        }

        // Here annotationBeforeLoc is a node annotation, locAnnotation is a local
        // annotation
        LocGbAggAnnotation locAnnotation = new LocGbAggAnnotation();

        // check if there is a grouping set reduction
        boolean hasGroupingSetReduction = false;

        // Process grouping variables
        for (PlanVariable gbVar : annotationBeforeLoc.getGroupingVariables())
        {
            // Grouping Variables remain grouping variables
            locAnnotation.addGroupingVariable(gbVar);
        }

        // Set duplication factor
        locAnnotation.setDuplicationFactor(annotationBeforeLoc.hasDuplicationFactor());

        // remove aggregate input if capability lack
        List<PlanVariable> removedInputs = new ArrayList<PlanVariable>();

        // If any function on an input cannot run on the source, the whole input becomes a grouping
        // column, and functions already added for it are removed so none of them is pushed alone.
        for (PlanVariable input : annotationBeforeLoc.getAggregateInputs())
        {
            List<Aggregate> aggFuncs = annotationBeforeLoc.getAggregateFunctions(input);
            // Several functions on one column need their own capability on this source kind.
            boolean hasMultiAggregation = aggFuncs.size() > 1;
            for (Aggregate aggFunc : aggFuncs)
            {
                if (!canDoAggregation(aggFunc.getAggregateFunction(), aggFunc
                    .isAggregateWithDistinct(), input, checker, isNWBI, columnsForNWBI,
                    hasMultiAggregation))
                {
                    hasGroupingSetReduction = true;
                    locAnnotation.removeAggregate(input);
                    locAnnotation.addGroupingVariable(input);
                    removedInputs.add(input);
                    break;
                }
                locAnnotation.addAggregate(input, aggFunc);
            }
        }

        // After a grouping set reduction keep only ICVR aggregates
        if (hasGroupingSetReduction)
        {
            for (PlanVariable input : locAnnotation.getAggregateInputs())
            {
                for (Aggregate aggFunc : locAnnotation.getAggregateFunctions(input))
                {
                    if (!isICVR(aggFunc.getAggregateFunction(), aggFunc.isAggregateWithDistinct()))
                    {
                        locAnnotation.removeAggregate(input);
                        locAnnotation.addGroupingVariable(input);
                        removedInputs.add(input);
                        break;
                    }
                }
            }
        }

        // Set DF if a removed aggregate input had a DS function
        if (!locAnnotation.hasDuplicationFactor())
        {
            for (PlanVariable removeInput : removedInputs)
            {
                // Check that the variable had some aggregates containing DS
                // functions
                boolean hasDSFunction = false;
                for (Aggregate aggFunc : annotationBeforeLoc.getAggregateFunctions(removeInput))
                {
                    if (PushGbAggOnSourcesRule.isDuplicateSensitive(aggFunc.getAggregateFunction(),
                        aggFunc.isAggregateWithDistinct()))
                    {
                        hasDSFunction = true;
                        break;
                    }
                }

                if (hasDSFunction)
                {
                    // Set the DF flag
                    locAnnotation.setDuplicationFactor(true);
                    break;
                }
            }
        }

        // Check if we have count(*) capability
        if (locAnnotation.hasDuplicationFactor())
        {
            if (!canDoCountStar(checker, isNWBI, tableNameForNWBI))
            {
                return false;
            }
        }

        // Check if we have GroupBy aggregate(s) capability
        Capabilities.Support support =
            canDoGroupBy(locAnnotation.getGroupingVariables(), checker, isNWBI,
                tableNameForNWBI, columnsForNWBI);
        // FULL and UNTRUSTED both allow the push, UNTRUSTED recording that the source result is
        // untrusted; any other support value abandons the push.
        switch (support)
        {
            case FULL:
                locAnnotation.setUntrusted(false);
                break;
            case UNTRUSTED:
                locAnnotation.setUntrusted(true);
                break;
            default:
                return false;
        }

        // Can generates maximal group by on source
        cqgLeaf.attachAnnotation(locAnnotation);
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("\n**************\nPush groupby agg to on " + localization + " \n"
                + locAnnotation.toString() + "\n" + "**********************************\n");
        }
        return true;
    }

    /**
     * Checks capabilities to handle (multiple) aggregation according to nwbi state
     * 
     * @param aggregateFunction
     *            the aggregate function
     * @param aggregateDistinct
     *            true if aggregate on distinct value
     * @param aggregateInput
     *            the variable
     * @param capabilityChecker
     *            the checker
     * @param isNWBI
     *            indicates if the locator is NativeWBI
     * @param columnsForNWBI
     *            all columns (PlanTableVariable) of the table (for NWBI)
     * @param hasMultiAggregate
     *            true if variable has (multiple) aggregation functions
     * @return true if aggregate function is possible
     */
    private static boolean canDoAggregation(int aggregateFunction, boolean aggregateDistinct,
        PlanVariable aggregateInput, CapabilitiesChecker capabilityChecker, boolean isNWBI,
        List<PlanTableVariable> columnsForNWBI, boolean hasMultiAggregate)
    {
        if (isNWBI)
        {
            // A variable that is not one of the table's columns cannot be aggregated on this
            // source kind.
            int indexOfColumn = columnsForNWBI.indexOf(aggregateInput);
            if (indexOfColumn == -1)
            {
                return false;
            }

            PlanTableVariable column = columnsForNWBI.get(indexOfColumn);
            if (hasMultiAggregate && !capabilityChecker.canDoNWBIMultipleAggregateFunction(column))
            {
                return false;
            }
            return capabilityChecker.canDoNWBIAggregateFunction(aggregateFunction,
                aggregateDistinct, column);
        }
        else
        {
            return capabilityChecker.canDoAggregateFunction(aggregateFunction, aggregateDistinct,
                aggregateInput);
        }
    }

    /**
     * Checks capability to generate count(*) according to nwbi state
     */
    private static boolean canDoCountStar(CapabilitiesChecker capabilityChecker, boolean isNWBI,
        String tableNameForNWBI)
    {
        if (isNWBI)
        {
            return capabilityChecker.canDoNWBICountStar(tableNameForNWBI);
        }
        else
        {
            return capabilityChecker.canDoCountStar();
        }
    }

    /**
     * Checks capabilities to handle group by according to nwbi state
     * 
     * @param groupingVars
     *            list of grouping variables
     * @param capabilityChecker
     *            the checker
     * @param isNWBI
     *            indicates if NWBI
     * @param tableNameForNWBI
     *            the table name (for NWBI)
     * @param columnsForNWBI
     *            all columns (PlanTableVariable) of the table (for NWBI)
     * @return the group by support according to capabilities
     */
    private static Capabilities.Support canDoGroupBy(List<PlanVariable> groupingVars,
        CapabilitiesChecker capabilityChecker, boolean isNWBI, String tableNameForNWBI,
        List<PlanTableVariable> columnsForNWBI)
    {
        if (isNWBI)
        {
            List<PlanTableVariable> tableVars = new ArrayList<PlanTableVariable>();
            for (PlanVariable groupingVar : groupingVars)
            {
                // A grouping variable that is not one of the table's columns makes group by
                // unsupported on this source kind.
                int indexOfColumn = columnsForNWBI.indexOf(groupingVar);
                if (indexOfColumn == -1)
                {
                    return Capabilities.Support.NO;
                }
                tableVars.add(columnsForNWBI.get(indexOfColumn));
            }
            return capabilityChecker.canDoNWBIAggregate(tableNameForNWBI, tableVars);
        }
        else
        {
            // Outside this source kind the checker only answers yes or no, so UNTRUSTED is never
            // returned here.
            if (capabilityChecker.canDoGroupBy(groupingVars))
            {
                return Capabilities.Support.FULL;
            }
            return Capabilities.Support.NO;
        }
    }

    /**
     * Test an aggregate function for incremental computing in presence of Eager and
     * Shrinking
     * 
     * @param aggregateFunction
     *            an aggregate function
     * @return true if it is algebraically incremental computable variable aggregate
     */
    private final static boolean isICVR(int aggregateFunction, boolean withDistinct)
    {
        // Codes 3 and 4 qualify with or without distinct, codes 2 and 5 only without distinct, and
        // every other code never qualifies.
        switch (aggregateFunction)
        {
            case AggregateFunction.COUNT: // !distinct
                return !withDistinct;
            case AggregateFunction.MIN: // true
                return true;
            case AggregateFunction.MAX: // true
                return true;
            case AggregateFunction.SUM: // !distinct
                return !withDistinct;
            default:
                return false;
        }
    }

    /**
     * Test an aggregate function for algebraic computing
     * 
     * @param aggregateFunction
     *            an aggregate function
     * @return always true, all aggregate functions are considered decomposable
     */
    private final static boolean isICV(int aggregateFunction, boolean withDistinct)
    {
        // Every function is treated as decomposable, so allICV is always true and the ICV branch
        // of the push decision never blocks an aggregate.
        return true;
    }

    /**
     * Test an aggregate function for incremental computing in presence of Cache
     * 
     * @param aggregateFunction
     *            an aggregate function
     * @return true if it is incremental computable variable aggregate
     */
    private final static boolean isICH(int aggregateFunction, boolean withDistinct)
    {
        // Same table as isICVR: codes 3 and 4 always qualify, 2 and 5 only without distinct, all
        // other codes never.
        switch (aggregateFunction)
        {
            case AggregateFunction.COUNT: // !distinct
                return !withDistinct;
            case AggregateFunction.MIN: // true
                return true;
            case AggregateFunction.MAX: // true
                return true;
            case AggregateFunction.SUM: // !distinct
                return !withDistinct;
            default:
                return false;
        }
    }
}
