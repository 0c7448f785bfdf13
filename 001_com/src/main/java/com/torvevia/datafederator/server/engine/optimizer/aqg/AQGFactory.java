/*
 * Turns a retro-analyzed plan tree into a Combined Query Graph (CQG). createCQGNode walks the
 * tree; each NL-join, filter, non-full outer join, evaluation or binding node, together with the
 * qualifying nodes below it that share its localization, is collapsed into one AQG node, and every
 * other plan node becomes a plain CQG node. While an AQG is built, analyseNode fills block
 * expressions (BEs) and the variable dependency graph (VDG), queuing outer-join nullable sides as
 * BEContexts and foreign subtrees as CQGContexts. analyseContexts then builds a BE for each queued
 * nullable side, and analyseCQGContexts turns each queued subtree into a CQG child and binds the
 * VDG leaf variables to it.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.BindingFunctionNode;
import com.torvevia.datafederator.server.engine.optimizer.BindingParameterNode;
import com.torvevia.datafederator.server.engine.optimizer.CommonOJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.JoinNode;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExpressionImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExtensionImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGLinkImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceData;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AQGFactory {


    // //////////////////////////////////////////////////////////////////////////////
    //
    // CQG creation and management
    //
    // //////////////////////////////////////////////////////////////////////////////

    /**
     * Builds the Combined Query Graph (CQG) from the retro-analyzed plan-tree.
     * @param rootPlanNode the plan tree.
     * @return the combined query graph attached to the plan-tree.
     * @throws LeSelectException
     */
    public static CQG buildCQG(PlanNode rootPlanNode) throws LeSelectException
    {
        CQGImpl result = new CQGImpl(rootPlanNode.getPlanTree());

        createCQGNode(result, rootPlanNode);

        return result;
    }

    /**
     * Recursive builder for one plan node. An AQG-eligible node absorbs the qualifying part of its
     * subtree, and the remaining subtrees hang below it as CQG children; any other node is linked
     * to its children in subnode order.
     */
    private static CQGNode createCQGNode(CQGImpl result, PlanNode planNode) throws LeSelectException
    {
        CQGNode newNode;

        if(isAQGNode(planNode))
        {
            // Filled by createAQG with every subtree the AQG could not absorb; it has to be
            // complete before analyseCQGContexts runs, because that step both links those subtrees
            // under origin and reads the finished VDG.
            List<CQGContext> cqgContexts = new ArrayList<CQGContext>();
            AQG aqg = createAQG(result, planNode, cqgContexts);
            CQGNode origin = result.createCQGNode(aqg);
            analyseCQGContexts(result, origin, cqgContexts);
            newNode = origin;
        }
        else
        {
            CQGNode cNode = result.createCQGNode(planNode);

            // A cache reference is not expanded, so the plan nodes below it get no CQG nodes here.
            if(CQGNodeType.getType(cNode) != CQGNodeType.CACHE_REFERENCE)
            {
                PlanNode[] children = planNode.getSubnodes();

                for (int j = 0; j < children.length; j++) {
                    CQGNode temp = createCQGNode(result, children[j]);
                    result.addLink(cNode, temp);
                }
            }

            newNode = cNode;
        }

        // The flag is pushed down from the node built for this plan node, so an optimized AQG also
        // marks the CQG children created from its contexts.
        if(isOptimized(planNode))
        {
            propagateOptimized(newNode);
        }

        return newNode;
    }

    /**
     * Depth-first marking with no visited set, so a node reachable along several paths is simply
     * marked again.
     */
    private static void propagateOptimized(CQGNode root)
    {
        root.setOptimized(true);

        for (CQGNode subNode : root.getSubNodes())
        {
            propagateOptimized(subNode);
        }
    }

    /**
     * Creates the CQG nodes recursively and puts them into the CQG.
     * @param cqg the working cqg.
     * @param node the current plan node
     * @return the corresponding CQG (including children).
     */
    public static CQGNode createCQGNodes(CQGImpl cqg, PlanNode node)
    {
//      Create the CQG Node
        CQGNode cNode = cqg.createCQGNode(node);

//      Create outgoing links
        PlanNode[] children = node.getSubnodes();
        // Unlike createCQGNode, every child becomes a plain CQG node here: no AQG grouping, no
        // cache-reference stop and no optimized flag.
        for (int j = 0; j < children.length; j++) {
            CQGNode temp = createCQGNodes(cqg, children[j]);
            cqg.addLink(cNode, temp);
        }

        return cNode;
    }

    /**
     * Remove recursively a CQG Branch from the cqg.
     * @param cqg the context query graph containing the CQG node
     * @param cNode the root of the CQG branch to remove
     */
    public static void removeCQGNodes(CQGImpl cqg, CQGNode cNode) {
//      remove the current node
        cqg.removeNode(cNode);

        // The node is removed first and its outgoing links are read afterwards; each destination
        // subtree is removed before the link leading to it.
        CQGLink[] links = cNode.getOutgoingLinks();
        for (int j = 0; j < links.length; j++) {
            removeCQGNodes(cqg, links[j].getDestination());
            cqg.removeLink(cNode, links[j].getDestination(), links[j]);
        }
    }


    // //////////////////////////////////////////////////////////////////////////////
    //
    // AQG creation and management
    //
    // //////////////////////////////////////////////////////////////////////////////

    private static void analyseCQGContexts(CQGImpl cqg, CQGNode origin, List<CQGContext> contexts) throws LeSelectException {
        // Each context is a subtree cut out of the AQG. It goes through createCQGNode again, so it
        // may itself become a nested AQG node, and it is added as a leaf of the BE that met it.
        for(int i = 0; i < contexts.size(); i ++) {
            CQGContext context = contexts.get(i);

            // Connect the leaf from the AQG to the CQG.
            CQGNode cnode = createCQGNode(cqg, context.getLeafNode());
            // Link the two upper levels nodes together
            context.getContextualBlock().addLeaf(cnode);
            cqg.addLink(origin, cnode);

            BlockExpression be = context.getContextualBlock();
            PlanNode pn = context.getLeafNode();

            VDGImpl vdg = (VDGImpl)be.getAQG().getVDG();
            List<PlanVariable> pnv = pn.getOutputVariables();
            // The BE's leaf variables are the VDG variables this block imports from its leaves;
            // any that are still unbound may be served by this new leaf.
            VVDGNode []vdgVariables = vdg.getLeafVariables(be);

            // The VDG variables list to look at (for the BE) became the imported leaf variable list.
            for (int j = 0; j < vdgVariables.length; j ++) {
                VVDGNode vdgNode = vdgVariables[j];
                // Only unbound variables are matched. If the leaf outputs the very same
                // PlanVariable instance, the node is just bound to the leaf; if it outputs an
                // equal but distinct instance, a fresh node for that instance replaces the old
                // one. Example: the VDG holds x and the leaf outputs x2, equal to x but a
                // different object, so a node for x2 tied to cnode takes x's place.
                if (vdgNode.getAQGLeaf() == null) {
                    PlanVariable equivVar = vdgNode.getPlanVariable().searchEqualVariable(pnv);
                    if (equivVar != null) {
                        if (equivVar == vdgNode.getPlanVariable())
                            vdgNode.setAQGLeaf(cnode);
                        else {
                            VVDGNode newNode = vdg.createVVDGNode(equivVar, be, cnode);
                            vdg.replaceVariable(vdgNode, newNode);
                        }
                    }
                }
            }

            // If the cqg node has no outgoing link, we connect it to the BE
            if (vdg.getLeafVariables(cnode).length == 0 && pnv.size() != 0) {
                vdg.createVVDGNode(pnv.get(0), be, cnode);
            }
        }

        // We check all variables which are tied to leaves are properly linked at that point
        VVDGNode[] assertionVars = ((AQGCQGNodeImpl) origin).getAQG().getVDG().getLeafVariables();
        for (int i = 0; i < assertionVars.length; i++) {
            VVDGNode vdgNode = assertionVars[i];
            assert null != vdgNode.getAQGLeaf();
        }
    }



    /**
     * The localization is set from the root before generateBE runs, because analyseNode compares
     * each plan node's localization with it to decide what stays inside this AQG.
     */
    private static AQG createAQG(CQGImpl cqg, PlanNode root, List<CQGContext> cqgContexts) throws LeSelectException {
        AQGImpl aqg = new AQGImpl();
        VDGImpl vdg = aqg.createVariableDependencyGraph();
        BlockExpression rootBE = aqg.createBlockExpression();
        aqg.setLocalization(root.getLocalization());

        // Export root variables... according to the parents' dependencies
        List <PlanVariable>outputV = root.getOutputVariables();
        List<PlanVariable> parentV = root.getParentChainUsedVariables();
        Iterator<PlanVariable> it = outputV.iterator();
        while(it.hasNext()) {
            PlanVariable outputVar = it.next();
            // Only outputs that some ancestor plan node uses are exported from the root BE, each
            // through a W node on top of its variable node; other outputs get no export.
            if (parentV.contains(outputVar)) {
                VVDGNode vNode = vdg.getOrCreateVVDGNode(outputVar, rootBE);
                vdg.createWVDGNode(vNode);
            }
        }

        generateBE(cqg, aqg, vdg, rootBE, root, cqgContexts);
        return aqg;
    }

    /**
     * Two phases: analyseNode first fills be with every node of the same block and queues the
     * nullable side of each outer join met; then each queued side gets its own BE, recursively.
     * The context list is local to each call.
     */
    private static void generateBE(CQGImpl cqg, AQGImpl aqg, VDGImpl vdg, BlockExpression be, PlanNode node, List<CQGContext> cqgContexts) throws LeSelectException
    {
        List<BEContext> contexts = new ArrayList<BEContext>();

        analyseNode(aqg, (BlockExpressionImpl)be, vdg, node, contexts, cqgContexts);

        // Go into the upper level of the join
        analyseContexts(cqg, contexts, aqg, vdg, cqgContexts);
    }

    private static void analyseContexts(CQGImpl cqg, List contexts, AQGImpl aqg, VDGImpl vdg, List<CQGContext> cqgContexts) throws LeSelectException {
        // For each BEContext: create a BE and analyse the root plannode to get the context..
        for (int i = 0; i < contexts.size(); i ++) {
            BEContext context = (BEContext)contexts.get(i);

            BlockExpression rightBE = context.getBE();
            generateBE(cqg, aqg, vdg, rightBE, context.getRightChild(), cqgContexts);
            // The extension is linked to its nullable BE only after that BE has been fully
            // generated.
            aqg.addLink(context.getLOJNode().getID(), rightBE.getID());
        }
    }

    /**
     * Full outer joins are excluded, so they always become plain CQG nodes. The cast to
     * CommonOJoinNode runs only after the OUTER_JOIN test succeeded.
     */
    private static boolean isAQGNode(PlanNode node)
    {
        Object nodeType = node.getNodeType();

        if ( ! (NodeType.NL_JOIN.equals(nodeType)
             || NodeType.FILTER.equals(nodeType)
             || (NodeType.OUTER_JOIN.equals(nodeType) && ((CommonOJoinNode) node).getOuterJoinType() != CommonOJoinNode.FULL)
             || NodeType.EVALUATION.equals(nodeType)
             || NodeType.BINDING_FUNCTION.equals(nodeType)
             || NodeType.BINDING_PARAMETER.equals(nodeType)))
        {
            return false;
        }

        return true;
    }

    /**
     * Empty nodes always count as optimized; other nodes count only when their inference data
     * exists and says so, so null inference data means false.
     */
    private static boolean isOptimized(PlanNode node)
    {
        if(NodeType.EMPTY_NODE.equals(node.getNodeType()))
        {
            return true;
        }

        InferenceData inference = node.getInferenceData();
        if(inference != null && inference.isOptimized())
        {
            return true;
        }

        return false;
    }

    /**
     * Adds one plan node to be. A non-AQG node, or one with a localization different from the
     * AQG's, is not absorbed but recorded as a CQG context for be.
     */
    private static void analyseNode(AQGImpl aqg, BlockExpressionImpl be, VDGImpl vdg, PlanNode node, List<BEContext> contexts, List<CQGContext> cqgContexts) throws LeSelectException {
        Object nodeType = null;
        VDGNode vnode = null;
        PlanVariable tmpVar = null;

        // Beware of unconformable binary trees, e.g. OJoin(UIS1, UIS2),
        // FILTER(UIS3) => it is a valid binary tree according to Java but not a valid AQG tree.
        nodeType = node.getNodeType();
        if(!isAQGNode(node) || ! node.getLocalization().equals(aqg.getLocalization())) {
            CQGContext context = new CQGContext(node, be);
            cqgContexts.add(context);
        }
        else {
            // The computed variable gets an E node, and each variable used by the expression gets
            // a D link into it, so the VDG shows what the evaluation depends on.
            if (NodeType.EVALUATION.equals(nodeType)) {
                EvaluationNode eNode = (EvaluationNode)node;
                be.addEvaluationNode(eNode);
                List<PlanVariable> usedVariables = eNode.getUsedVariables();
                VDGNode evalVDGNode = vdg.createEVDGNode(eNode.getVariable(), be);

                for (int i = 0; i < usedVariables.size(); i++) {
                    tmpVar = usedVariables.get(i);
                    vdg.addLink(getVDGNodeForVariable(vdg, tmpVar, be), evalVDGNode, VDGLinkTypes.D);
                }

                // Records the used variables on be and recurses into every child with the same be,
                // so all of them land in this block unless they are cut off.
                commonBENodeTreatment(aqg, be, vdg, node, contexts, cqgContexts);
            }
            else if (NodeType.BINDING_PARAMETER.equals(nodeType)) {
                BindingParameterNode pNode = (BindingParameterNode)node;
                vdg.createPVDGNode(pNode.getVariable(), be);
                commonBENodeTreatment(aqg, be, vdg, node, contexts, cqgContexts);
            }
            else if (NodeType.NL_JOIN.equals(nodeType)) {
                NLJoinNode join = (NLJoinNode)node;
                VDGNode f;
                // Each conjunct gets a non-JIT F node fed by D links from its variables. A
                // variable node gets at most one link to the same F node, checked by identity over
                // its outgoing links.
                int dcount = join.countDisjunctions();
                for (int i = 0; i < dcount; i ++) {
                    Disjunction d = join.getDisjunction(i);
                    be.addDisjunction(d);
                    f = vdg.createFVDGNode(d, be, false); // non jit
                    for (int j = 0; j < d.getVariables().size(); j ++) {
                        tmpVar = d.getVariables().get(j);
                        vnode = getVDGNodeForVariable(vdg, tmpVar, be);

                        // well apparently a filter can appear several time into a plan-tree...
                        VDGLink outV[] = vnode.getOutgoingLinks();
                        boolean linkAlreadyPresent = false;
                        for (VDGLink outLink : outV)
                        {
                            if(outLink.getDestination() == f)
                            {
                                linkAlreadyPresent = true;
                                break;
                            }
                        }

                        if(!linkAlreadyPresent)
                        {
                            vdg.addLink(vnode, f, VDGLinkTypes.D);
                        }
                    }
                }
                commonBENodeTreatment(aqg, be, vdg, node, contexts, cqgContexts);
            }
            else if (NodeType.FILTER.equals(nodeType)) {
                FilterNode fn = (FilterNode)node;
                int dcount = fn.countDisjunctions();
                for (int i = 0; i < dcount; i ++) {
                    Disjunction d = fn.getDisjunction(i);
                    be.addDisjunction(d);
                    VDGNode f = vdg.createFVDGNode(d, be, false); // non jit
                    for (int j = 0; j < d.getVariables().size(); j ++) {
                        tmpVar = d.getVariables().get(j);
                        vnode = getVDGNodeForVariable(vdg, tmpVar, be);

                        // well apparently a filter can appear several time into a plan-tree...
                        VDGLink outV[] = vnode.getOutgoingLinks();
                        boolean linkAlreadyPresent = false;
                        for (VDGLink outLink : outV)
                        {
                            if(outLink.getDestination() == f)
                            {
                                linkAlreadyPresent = true;
                                break;
                            }
                        }

                        if(!linkAlreadyPresent)
                        {
                            vdg.addLink(vnode, f, VDGLinkTypes.D);
                        }
                    }
                }

                commonBENodeTreatment(aqg, be, vdg, node, contexts, cqgContexts);
            }
            else if (NodeType.BINDING_FUNCTION.equals(nodeType)) {
                BindingFunctionNode fn = (BindingFunctionNode)node;
                int dcount = fn.countDisjunctions();
                for (int i = 0; i < dcount; i ++) {
                    Disjunction d = fn.getDisjunction(i);
                    be.addDisjunction(d);
                    // Binding-function conjuncts get a JIT F node, and their links are added
                    // without the duplicate check used for joins and filters.
                    VDGNode f = vdg.createFVDGNode(d, be, true); // jit
                    for (int j = 0; j < d.getVariables().size(); j ++) {
                        tmpVar = d.getVariables().get(j);
                        vnode = getVDGNodeForVariable(vdg, tmpVar, be);
                        vdg.addLink(vnode, f, VDGLinkTypes.D);
                    }
                }
                commonBENodeTreatment(aqg, be, vdg, node, contexts, cqgContexts);
            }
            else if (NodeType.OUTER_JOIN.equals(nodeType)) {
                PlanNode leftNode = null;
                PlanNode rightNode = null;
                // For a left join, the left child is the preserved side; for any other type
                // reaching here, which is a right join since isAQGNode rejects full joins, the
                // sides are swapped so that leftNode is always the preserved one.
                if (CommonOJoinNode.LEFT == ((CommonOJoinNode)node).getOuterJoinType()) {
                    leftNode = ((JoinNode)node).getLeftSubnode();
                    rightNode = ((JoinNode)node).getRightSubnode();
                } else {
                    rightNode = ((JoinNode)node).getLeftSubnode();
                    leftNode = ((JoinNode)node).getRightSubnode();
                }

                OJoinNode lojPlanNode = (OJoinNode)node;

                // A new extension and an empty BE for the nullable side are created now; the BE is
                // filled later through the queued BEContext.
                BlockExtensionImpl loj = aqg.createBlockExtension();
                List<PlanVariable> preservedVariables = leftNode.getOutputVariables();
                List<PlanVariable> nullableVariables = rightNode.getOutputVariables();
                BlockExpression rightBe = aqg.createBlockExpression();

                BEContext context = new BEContext(rightNode, loj, rightBe);
                contexts.add(context);

                Set<PlanVariable> joinFilterVariables = new HashSet<PlanVariable>();

                int conjNumber = lojPlanNode.countDisjunctions();

                Disjunction tDisj = null;
                // Nullable outputs that already have a node in be, created by nodes above this
                // join, are rerouted through a LOE node into rightBe; outputs with no node in be
                // are skipped because insertLOEVDGNode returns null.
                for (int i = 0; i < nullableVariables.size(); i ++) {
                    insertLOEVDGNode(vdg, nullableVariables.get(i), loj, be, rightBe);
                }
                // Each ON-clause conjunct gets a LOF node. A variable output by the preserved side
                // feeds it with a P link from be's node and is recorded as preserved; any other
                // variable feeds it with an N link from rightBe's node and is recorded as
                // nullable.
                for (int i = 0; i < conjNumber; i ++) {
                    tDisj = lojPlanNode.getDisjunction(i);
                    loj.addDisjunction(tDisj);
                    VDGNode lof = vdg.createLOFVDGNode(tDisj, loj);
                    for (int j = 0; j < tDisj.getVariables().size(); j ++) {
                        tmpVar = tDisj.getVariables().get(j);

                        joinFilterVariables.add(tmpVar);
                        if (preservedVariables.contains(tmpVar)) {
                            vdg.addLink(getVDGNodeForVariable(vdg, tmpVar, be), lof, VDGLinkTypes.P);
                            loj.addPreservedVariable(tmpVar);
                        }
                        else {
                            vdg.addLink(getVDGNodeForVariable(vdg, tmpVar, rightBe), lof, VDGLinkTypes.N);
                            loj.addNullableVariable(tmpVar);
                        }
                    }
                }

                // Otherwise be is not linked to the extension here; the only link added for it is
                // the one to rightBe in analyseContexts.
                if(vdg.getPreservedNodes(loj).length == 0 || loj.isNullAccepting())
                {
                    // No preserved variable of the LOJ is exported upward, we can shrink the loj to this BE.
                    aqg.addLink(be.getID(), loj.getID());
                }

                // The preserved side stays in the current BE, while the nullable side waits in
                // contexts until analyseContexts.
                analyseNode(aqg, be, vdg, leftNode, contexts, cqgContexts);
            }
            else {
                CQGContext context = new CQGContext(node, be);
                cqgContexts.add(context);
            }
        }
    }

    /**
     * Finds the node for variable in be, or creates a V node if none exists. If the node found
     * holds an equal but distinct instance, a V node is rebound to the new instance, while nodes
     * of other types are returned unchanged.
     */
    private static VDGNode getVDGNodeForVariable(VDGImpl vdg, PlanVariable variable, BlockExpression be)
    {
        VariableVDGNode node = vdg.getVariable(be, variable);
        if (node == null)
            return vdg.createVVDGNode(variable, be);
        else {
            if (node.getPlanVariable() == variable)
                return node;
            else if (node.getType() == VDGNodeTypes.V)
                // In that case, just change the variable attached into the node
                ((VVDGNode)node).setPlanVariable(variable);

            return node;
        }
    }

    private static void commonBENodeTreatment(AQGImpl aqg, BlockExpressionImpl be, VDGImpl vdg, PlanNode queryNode, List<BEContext> contexts, List<CQGContext> cqgContexts) throws LeSelectException {
        be.addUsedVariables(queryNode.getUsedVariables());
        PlanNode[] children = queryNode.getSubnodes();
        for (int i = 0; i < children.length; i ++) {
            analyseNode(aqg, be, vdg, children[i], contexts, cqgContexts);
        }
    }

    /**
     * Builds an AQG with one empty BE, an empty VDG and no localization set.
     */
    public static SimpleAQG createEmptyAQG() throws LeSelectException
    {
        SimpleAQG aqg = new SimpleAQG();

        aqg.createBlockExpression();
        aqg.createVariableDependencyGraph();


        return aqg;
    }


    /**
     * Inserts a node LOEVDG, transform two link VDGe --> source into: VDGe --> LOE --> source.
     * @param vdg
     * @param var
     * @param loj
     * @param leftBE
     * @param rightBE
     * @return the VDG LOE node, or null if the variable is not found in the left BE.
     */
    private static LOEVDGNode insertLOEVDGNode(VDGImpl vdg, PlanVariable var, BlockExtension loj, BlockExpression leftBE, BlockExpression rightBE)
    {
        // Rewires a nullable variable across the outer join: its node in leftBE is replaced by the
        // LOE node, and a new V node in rightBE feeds that LOE node through a D link.
        VVDGNode oldNode = (VVDGNode)vdg.getVariable(leftBE, var);

        if(oldNode == null)
        {
            return null;
        }

        LOEVDGNode loe = vdg.createLOEVDGNode(var, loj);
        VVDGNode newNode = vdg.createVVDGNode(var, rightBE);

        VDGLink[] links = oldNode.getOutgoingLinks();

        // we examine each outgoing link of the old picture to determine if the link pointed
        // towards this VVDG should be modified or not.
        for (VDGLink link : links)
        {
            // P links into a LOF whose extension is not null accepting move to the new node in
            // rightBE; P links into null-accepting LOFs stay on the old node, which is removed
            // below.
            if(link.getDestination().getType() == VDGNodeTypes.LOF && link.getType() == VDGLinkTypes.P)
            {
                LOFVDGNode lof = (LOFVDGNode) link.getDestination();

                if(!lof.getBlockExtension().isNullAccepting())
                {
                    // if destination is a LOF && link type is preserved && lof is not nullaccepting:
                    // the old preserved link --> LOF become a new VVDG_2 --> NEW LOF.
                    link.setSource(newNode);
                    newNode.addOutgoing(link);
                    oldNode.removeOutgoing(link);
                }
            }
            else if(link.getDestination().getType() == VDGNodeTypes.LOE)
            {
                // If destination is a LOE: the old picture of a preserved variable
                // vvdg -> loe -> loe, keep only (vvdg2 -> loe)
                LOEVDGNode oldLoe = (LOEVDGNode) link.getDestination();

                // An older LOE node in front of this variable is replaced by the new one and
                // dropped, so only one LOE node remains for the variable.
                vdg.replaceVariable(oldLoe, loe);
                vdg.removeVDGNode(oldLoe);
                oldNode.removeOutgoing(link);
            }
        }

        // Every consumer of the old variable node now reads the LOE node instead, and the old node
        // is dropped from the VDG.
        vdg.replaceVariable(oldNode, loe);
        vdg.removeVDGNode(oldNode);

        // insert the additional link.
        VDGLink newLink = new VDGLinkImpl(newNode, loe, VDGLinkTypes.D);
        newNode.addOutgoing(newLink);
        loe.addIncoming(newLink);

        return loe;
    }

}
