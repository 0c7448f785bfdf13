/*
 * Static helpers that reshape an AQG (its block expressions, block extensions and the VDG of
 * variable, eval, filter and LOJ nodes) and simplify the expressions it holds. The dettachAQG
 * overloads split a set of blocks, or the nodes carrying a given color, off into a new AQG and
 * rewire VDG links so that the old and new graphs meet only through V nodes; the CQG overload also
 * hangs the new AQG node under the old one. The isMarked, areAllMarked and isComplete families
 * read the OBJECT mark of VDG nodes as a color and decide what such a split may take. The compact
 * and simplify methods fold constant, boolean and IF_ELSE sub-expressions in evals and filters,
 * replacing or removing VDG nodes and recording variable equivalences on the plan tree.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Function;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.TargetTableAccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMark;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGObjectMarkImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.WVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.rules.Utils;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Set of utility methods for AQG-related artifacts
 * 
 */
public class AQGUtil
{
    /**
     * Detach a set of blocks and associated annotations to a new AQG.
     * 
     * @param oldAQG
     *            the AQG the blocks come from
     * @param blocksToMove
     *            the list of blocks to move to the new AQG
     * @return a new AQG containing the blocks (and the VDG nodes belonging to these blocks)
     */
    public static AQG dettachAQG(AQG oldAQG, List<BlockExpression> blocksToMove)
    {
        // The cast to VDGImpl is required because node moving, node creation and lookup by
        // variable are called on the implementation class; a VDG of any other class fails here
        // with ClassCastException.
        VDGImpl oldVDG = (VDGImpl) oldAQG.getVDG();

        // New AQG
        AQGImpl newAQG = new AQGImpl();
        // The new VDG is created before any block is moved so that moveVDGNodes has a target graph
        // for every block in the loop.
        VDGImpl newVDG = newAQG.createVariableDependencyGraph();

        // Move blocks
        BlockExpression newRoot = newAQG.createBlockExpression();

        // Blocks are moved one at a time; each block's VDG nodes follow it, either under their own
        // block (when it comes with an LOJ) or under the single new root created above.
        for (BlockExpression blockExp : blocksToMove)
        {
            // The exporting extension is read before moveBlockExtensionWithLoj runs, so the VDG
            // step below still knows whether this block was moved together with an LOJ.
            BlockExtension loj = oldAQG.getExportingBlock(blockExp);

            // move blocks
            oldAQG.moveBlockExtensionWithLoj(newAQG, blockExp);

            // move VDG nodes
            if (loj != null)
            {
                // there is a loj to move
                oldVDG.moveVDGNodes(newVDG, blockExp);
                // With an LOJ, both the block's nodes and the LOJ's own nodes (such as its LOF and
                // LOE nodes) are moved, keeping their blocks; the no-LOJ branch instead reattaches
                // the block's nodes to newRoot.
                oldVDG.moveVDGNodes(newVDG, loj);
            }
            else
            {
                // no loj, add to the root
                oldVDG.moveVDGNodes(newVDG, blockExp, newRoot);
            }
        }

        // Handle links between old and new VDG: they must only be made through V_VDG_Nodes

        // 1-identify nodes in newVDG that link back to oldVDG
        List<VDGNode> allMovedNodes = newVDG.getAllNodes();
        // Both lists are updated in step 2, so step 3 works on the final split between moved and
        // remaining nodes.
        List<VDGNode> allRemainingNodes = oldVDG.getAllNodes();
        // Nodes collected here cannot stay in the new graph because they read a value still
        // produced in the old graph.
        List<VDGNode> toMoveBack = new ArrayList<VDGNode>();
        // A moved node with any incoming link from a remaining node is sent back; for example, an
        // eval moved with a block whose input is a leaf variable of the old root block returns to
        // the old VDG.
        for (VDGNode depNode : allMovedNodes)
        {
            VDGLink[] in = depNode.getIncomingLinks();

            for (VDGLink inLink : in)
            {
                // Link sources are cast to VariableVDGNode, so every input link handled here must
                // start at a variable-carrying node.
                VariableVDGNode inNode = (VariableVDGNode) inLink.getSource();
                if (allRemainingNodes.contains(inNode))
                {
                    toMoveBack.add(depNode);
                    // A single link back is enough to send the node back; further inputs do not
                    // change the outcome.
                    break; // One link back is enough
                }
            }
        }
        

        // 2-move those nodes back to old VDG
        for (VDGNode vdgNode : toMoveBack)
        {
            // A node moved back is placed in the old root block, not in the block it was moved
            // from.
            newVDG.removeVDGNode(vdgNode);
            ((VariableVDGNode)vdgNode).setBlockExpression(oldAQG.getRootBlock());
            oldVDG.addVDGNode(vdgNode);
            // Keeping both lists in step with the move lets step 3 treat the node as remaining, so
            // its own inputs from moved nodes get redirected too.
            allMovedNodes.remove(vdgNode);
            allRemainingNodes.add(vdgNode);
        }

        // 3-reconnect links from old VDG to new VDG
        for (VDGNode depNode : allRemainingNodes)
        {
            // Every input of a remaining node that comes from a moved node is redirected to a V
            // node for the same plan variable in the old VDG, so the old graph reads the moved
            // value only through V nodes.
            VDGLink[] in = depNode.getIncomingLinks();

            for (VDGLink inLink : in)
            {
                VariableVDGNode inNode = (VariableVDGNode) inLink.getSource();
                PlanVariable var = inNode.getPlanVariable();

                // Only links whose source ended up in the new VDG need rewiring; links between two
                // remaining nodes are left alone.
                if (allMovedNodes.contains(inNode))
                {
                    // Reuse the node of the variable in the old VDG, or create a V node
                    VDGNode vdgNode = oldVDG.getVDGNode(var);
                    // An existing node for the variable is reused; a V node is created only when
                    // the old VDG has none, so repeated links for the same variable share one V
                    // node.
                    if (vdgNode == null)
                    {
                        // The new V node is placed in the old root block; the third argument is
                        // null here, whereas the CQG-based overload passes the new CQG node.
                        vdgNode = oldVDG.createVVDGNode(var, oldAQG.getRootBlock(), null);
                    }
                    // Change source
                    inLink.setSource(vdgNode);
                    // The link is added to the V node's outgoing list and removed from the moved
                    // node's, so the link's source and both outgoing lists agree after the swap.
                    vdgNode.addOutgoing(inLink);
                    inNode.removeOutgoing(inLink);
                }

            }
        }

        // Blocks and nodes are now owned by the new AQG; the old AQG keeps the remaining blocks
        // plus any nodes sent back in step 2.
        return newAQG;
    }

    /**
     * Detach the part of an AQG node marked with a color to a new AQG.
     * 
     * @param cqg
     *            the CQG in which the oldAqg under treatment is included.
     * @param oldAqgNode
     *            the CQG node of the AQG the blocks come from
     * @param color
     *            the color of the nodes to move to the new AQG.
     * @return the new CQGNode representing the new AQG.
     * @throws LeSelectException
     */
    public static AQGCQGNodeImpl dettachAQG(CQGImpl cqg, AQGCQGNodeImpl oldAqgNode, Object color) throws LeSelectException
    {
        // Collects each LOJ whose nullable side is complete for the color and whose LOF nodes all
        // carry it; these LOJs move whole to the new AQG.
        List<BlockExtension> oldCompletedLoj = new ArrayList<BlockExtension>();
        BlockExpression oldIncompleteBE = null;
        AQGImpl oldAqg = (AQGImpl) oldAqgNode.getAQG();
        VDG vdg = oldAqg.getVDG();

        // Find all complete LOJ
        for (BlockExtension loj : oldAqg.getBlockExtensions())
        {
            // The contains check keeps an LOJ from being added twice should getBlockExtensions
            // list it more than once.
            if (!oldCompletedLoj.contains(loj))
            {
                if (isComplete(loj, color))
                {
                    oldCompletedLoj.add(loj);
                }
            }
        }

        // Look for the last block having marked nodes (not contained in a complete loj)
        nextBlock: for (BlockExpression be : oldAqg.getBlockExpressions())
        {
            // A block exported by a complete LOJ is skipped, since it moves in full and cannot be
            // the partly colored block.
            BlockExtension loj = oldAqg.getExportingBlock(be);
            if (loj != null && oldCompletedLoj.contains(loj))
                continue;

            // Leaf variables, filters and evals of the block are gathered into one list; LOF and
            // LOE nodes are not examined here.
            List<VDGNode> allnodes = new ArrayList<VDGNode>();
            allnodes.addAll(Arrays.asList(vdg.getLeafVariables(be)));
            allnodes.addAll(Arrays.asList(vdg.getFilters(be)));
            allnodes.addAll(Arrays.asList(vdg.getEval(be)));

            // A block with at least one colored node becomes the candidate; because the outer loop
            // keeps going, the last such block in getBlockExpressions order wins, so with colored
            // nodes in blocks B0 and B2, oldIncompleteBE ends as B2.
            for (VDGNode node : allnodes)
            {
                if (isMarked(node, color))
                {
                    oldIncompleteBE = be;
                    continue nextBlock;
                }
            }
        }

        // No block outside the complete LOJs holds a colored node, so there is nothing to split
        // and the call fails.
        if (oldIncompleteBE == null)
            throw new LeSelectException("No incompleted be found");

        // Delegates
        AQGCQGNodeImpl newCqg = dettachAQG(cqg, oldAqgNode, oldCompletedLoj, oldIncompleteBE, color);
        // The delegate builds the new AQG, moves the colored nodes and rewires the CQG using the
        // complete LOJs and the block found here.
        return newCqg;
    }

    /**
     * Builds the new AQG around the colored part: the incomplete block maps to the new root, each
     * complete LOJ and its nullable block get counterparts, colored VDG nodes move across, LOJ
     * links are rebuilt, moved blocks are dropped from the old AQG and the CQG is rewired so the
     * new node hangs under the old one.
     */
    public static AQGCQGNodeImpl dettachAQG(CQGImpl cqg, AQGCQGNodeImpl oldAqgNode, List<BlockExtension> oldCompletedLoj,
        BlockExpression oldIncompleteBE, Object color) throws LeSelectException
    {
        AQGImpl oldAqg = (AQGImpl) oldAqgNode.getAQG();
        VDGImpl oldVdg = (VDGImpl) oldAqg.getVDG();

        // New AQG
        AQGImpl newAqg = new AQGImpl();
        // The root block is created first so that getRootBlock on the new AQG returns it in the
        // leaf and block-mapping steps below.
        newAqg.createBlockExpression();

        // New VDG
        VDGImpl newVdg = newAqg.createVariableDependencyGraph();

        // New CQG node
        AQGCQGNodeImpl newCqg = (AQGCQGNodeImpl) cqg.createCQGNode(newAqg);

        // Old-to-new block map; it tells dettachVisitedVDGNode where each moved node belongs and,
        // at the end, which old blocks to remove.
        Map<AQGBlock, AQGBlock> blockMap = new HashMap<AQGBlock, AQGBlock>(); // Map old block to
        // new

        // Create complementary block for the incomplete block
        blockMap.put(oldIncompleteBE, newAqg.getRootBlock());
        // A leaf moves to the new root only when it has at least one leaf variable and all of them
        // carry the color; the length check is needed because areAllMarked returns true for an
        // empty array.
        for (CQGNode leaf : oldIncompleteBE.getLeaves())
        {
            if (areAllMarked(oldVdg.getLeafVariables((leaf)), color)
                && oldVdg.getLeafVariables(leaf).length != 0)
            {
                oldIncompleteBE.removeLeaf(leaf);
                newAqg.getRootBlock().addLeaf(leaf);
            }
        }
        // The new CQG node becomes a leaf of the incomplete block, so the old AQG reads the moved
        // part through it.
        oldIncompleteBE.addLeaf(newCqg);

        // Complementary blocks for complete loj
        for (BlockExtension oldLoj : oldCompletedLoj)
        {
            // Each complete LOJ gets a fresh extension in the new AQG, and the pair is recorded so
            // links and nodes can be mapped later.
            BlockExtension newLoj = newAqg.createBlockExtension();
            blockMap.put(oldLoj, newLoj);

            // Nullable block
            BlockExpression oldNullableBE = oldAqg.getNullableBlock(oldLoj);

            // New nullable block
            BlockExpression newNullableBE = newAqg.createBlockExpression();
            // Reattach all CQG_NODE leaves of the nullable block to the new 
            // complementary block
            for (CQGNode leaf : oldNullableBE.getLeaves())
            {
                // Every leaf of the nullable block moves, without a color check, because a
                // complete LOJ is taken over entirely.
                oldNullableBE.removeLeaf(leaf);
                newNullableBE.addLeaf(leaf);
            }
            // The nullable block pair is mapped so its VDG nodes and its link from the new LOJ can
            // be rebuilt.
            blockMap.put(oldNullableBE, newNullableBE);
        }

        // Recreate all nodes
        ProjectedVarAnnotation parentVarsAnnotation = (ProjectedVarAnnotation) oldAqgNode
            .getParentNode().getAnnotation(CQGAnnotationType.PROJECTED_VARS);
        // A null list means the parent node has no projection annotation; dettachVisitedVDGNode
        // then exposes every eval, leaf and parameter variable whose consumers all moved.
        List<PlanVariable> projectedVars = (parentVarsAnnotation == null) ? null
            : parentVarsAnnotation.getVariables();
        // Each old node passes through dettachVisitedVDGNode, which returns at once for nodes
        // without the color, so only colored nodes move.
        for (VDGNode oldNode : oldVdg.getAllNodes())
            dettachVisitedVDGNode(oldAqg, oldVdg, oldNode, newCqg, newAqg, newVdg, blockMap,
                oldIncompleteBE, color, projectedVars);

        // Recreate links of each loj to its nullable block and from its preserved blocks
        for (BlockExtension oldLoj : oldCompletedLoj)
        {
            // The LOJ-to-nullable-block link is recreated between the counterparts, using the IDs
            // of the new objects.
            BlockExtension newLoj = (BlockExtension) blockMap.get(oldLoj);
            BlockExpression oldBe = oldAqg.getNullableBlock(oldLoj);
            BlockExpression newBe = (BlockExpression) blockMap.get(oldBe);
            newAqg.addLink(newLoj.getID(), newBe.getID());

            // Looking for blocks linked to this loj
            for (BlockExpression oldFromBe : oldAqg.getBlockExpressions())
            {
                // Any old block that linked to this LOJ gets the same link in the new AQG through
                // its mapped counterpart from blockMap.
                for (BlockExtension linkedLoj : oldAqg.getLinkedLOJ(oldFromBe))
                {
                    if (linkedLoj == oldLoj)
                    {
                        BlockExpression newFromBE = (BlockExpression) blockMap.get(oldFromBe);
                        newAqg.addLink(newFromBE.getID(), newLoj.getID());
                    }
                }
            }
        }

        // Remove complete blocks from the old AQG, except the incomplete one
        for (AQGBlock block : blockMap.keySet())
            if (block != oldIncompleteBE)
                oldAqg.removeBlock(block);

        // Remove the link between the old AQG and the CQG and add a new one with the new AQG
        for (CQGNode child : newAqg.getLeaves())
        {
            // Each leaf now under the new AQG loses its incoming CQG links from the old AQG node
            // and is linked from the new node instead.
            for (CQGLink oldLink : child.getIncomingLinks())
            {
                cqg.removeLink(oldAqgNode, child, oldLink);
            }
            cqg.addLink(newCqg, child);
        }
        // The final link makes the new AQG node a child of the old one, matching the leaf added to
        // the incomplete block earlier.
        cqg.addLink(oldAqgNode, newCqg);

        // The old AQG node keeps the incomplete block and all uncolored content.
        return newCqg;
    }


    /**
     * Moves one colored VDG node into the new VDG under its mapped block; when some consumer of
     * the node stays behind, a V node bound to the new CQG node is created in the incomplete block
     * and those consumers are redirected to it.
     */
    private static void dettachVisitedVDGNode(AQGImpl oldAqg, VDGImpl oldVdg, VDGNode oldNode,
        CQGNode newCqg, AQGImpl newAqg, VDGImpl newVdg, Map<AQGBlock, AQGBlock> blockMap,
        BlockExpression oldIncompleteBE, Object color, List<PlanVariable> parentProjectedVars)
        throws LeSelectException
    {
        // if not marked, return
        if (!isMarked(oldNode, color))
            return;

        // Get blocs containing these VDGnodes
        AQGBlock oldBlock = oldVdg.getBlock(oldNode);
        // The node's block must be the incomplete block or a block of a complete LOJ; any other
        // block gives null here and the move below throws.
        AQGBlock newBlock = blockMap.get(oldBlock);

        // Connect node to a VVDGNode
        List<VDGNode> parentNodes = getParents(oldNode);
        // Parents are the consumers of this node; areAllMarked returns true for an empty list, so
        // a node with no consumers goes to the else branch.
        if (!areAllMarked(parentNodes, color))
        {
            // The cast requires the colored node to be a variable-carrying node whenever one of
            // its consumers is not colored.
            VVDGNode vNode = oldVdg.createVVDGNode(((VariableVDGNode) oldNode).getPlanVariable(),
                oldIncompleteBE, newCqg);
            for (VDGNode parent : parentNodes)
            {
                // Colored consumers move with the node, so their links stay as they are.
                if (isMarked(parent, color))
                    continue;
                for (VDGLink inLink : parent.getIncomingLinks())
                {
                    // Only the consumer's inputs that come from this node are redirected; its
                    // other inputs are untouched.
                    if (inLink.getSource() == oldNode)
                    {
                        oldNode.removeOutgoing(inLink);
                        inLink.setSource(vNode);
                        vNode.addOutgoing(inLink);
                    }
                }
            }
        }

        // All parents marked: expose eval, leaf and parameter variables projected by the parent
        else if (oldNode.getType() == VDGNodeTypes.E || oldNode.getType() == VDGNodeTypes.V
            || oldNode.getType() == VDGNodeTypes.P)
        {
            // All consumers moved with the node; an E, V or P node is still exposed to the old AQG
            // through a V node when the parent projects its variable or projects nothing, so with
            // a parent projection of [x] a node for y gets no V node.
            PlanVariable oldPlanVariable = ((VariableVDGNode) oldNode).getPlanVariable();

            if (parentProjectedVars == null || parentProjectedVars.contains(oldPlanVariable))
            {
                oldVdg.createVVDGNode(oldPlanVariable, oldIncompleteBE, newCqg);
            }
        }

        // Add to the right block
        if (newBlock == null)
            throw new LeSelectInternalException("The block is null");

        // The move comes last, after link redirection, so the node carries only links to consumers
        // that also move.
        oldVdg.moveVDGNodes(oldNode, newVdg, newBlock);
    }

    /**
     * Parents are the destinations of the node's outgoing links, that is, the nodes consuming its
     * value.
     */
    private static List<VDGNode> getParents(VDGNode node)
    {
        List<VDGNode> result = new ArrayList<VDGNode>();
        for (VDGLink outLink : node.getOutgoingLinks())
            result.add(outLink.getDestination());
        return result;
    }

    /**
     * An LOJ is complete for a color when its nullable block is complete (which in turn checks any
     * LOJs nested under it) and all its LOF nodes carry the color.
     */
    private static boolean isComplete(BlockExtension loj, Object color) throws LeSelectException
    {
        // The VDG is reached through the LOJ's own AQG, so the LOJ must already belong to an AQG.
        VDG vdg = loj.getAQG().getVDG();

        // check complete of nullable side
        BlockExpression rightBe = loj.getAQG().getNullableBlock(loj);
        if (!isComplete(rightBe, color))
            return false;

        // check complete of link to preserved side (LOF)
        if (!areAllMarked(vdg.getLof(loj), color))
            return false;

        return true;
    }

    /**
     * Similar to isComplete method but check separately completeness and preserved and nullable
     * blocks
     * 
     * @throws LeSelectException
     * @see #isComplete(BlockExtension, Object)
     */
    public static boolean isComplete(BlockExtension loj, Object preservedColor,
        Object nullableColor) throws LeSelectException
    {
        // The nullable block and the LOJ's nullable-side nodes are checked against nullableColor,
        // and its preserved-side nodes against preservedColor, so the two sides can be split with
        // different colors.
        VDG vdg = loj.getAQG().getVDG();

        // check complete of nullable side
        BlockExpression nullableBe = loj.getAQG().getNullableBlock(loj);
        if (!isComplete(nullableBe, nullableColor))
            return false;

        // check complete of link to preserved side
        if (!areAllMarked(vdg.getPreservedNodes(loj), preservedColor))
            return false;

        // check complete of link to nullable side
        if (!areAllMarked(vdg.getNullableNodes(loj), nullableColor))
            return false;

        return true;
    }

    /**
     * A block is complete when every leaf variable carries the color, every non-additional eval
     * and filter does too, and every LOJ linked from the block is complete, recursing through
     * nested nullable blocks.
     */
    public static boolean isComplete(BlockExpression be, Object color) throws LeSelectException
    {
        VDG vdg = be.getAQG().getVDG();

        // Check leaves
        for (VVDGNode node : vdg.getLeafVariables(be))
            if (!isMarked(node, color))
                return false;

        // Check eval
        for (EVDGNode node : vdg.getEval(be))
        {
            // Additional evals and filters are skipped, so a block with uncolored additional nodes
            // can still count as complete.
            if (node.isAdditional())
                continue;
            if (!isMarked(node, color))
                return false;
        }

        // Check filter
        for (FVDGNode node : vdg.getFilters(be))
        {
            if (node.isAdditional())
                continue;
            if (!isMarked(node, color))
                return false;
        }

        // Check sub nullable block
        for (BlockExtension linkedLoj : be.getAQG().getLinkedLOJ(be))
        {
            if (!isComplete(linkedLoj, color))
                return false;
        }

        return true;
    }

    /**
     * Checks every leaf, eval, filter, LOF and LOE node of the AQG's VDG, additional or not, and
     * returns false on the first uncolored one.
     */
    public static boolean isComplete(AQG aqg, Object color) throws LeSelectException
    {
        VDG vdg = aqg.getVDG();

        // Check leaves
        for (VVDGNode node : vdg.getVDGLeaves())
            if (!isMarked(node, color))
                return false;

        // Check eval
        for (EVDGNode node : vdg.getEval())
            if (!isMarked(node, color))
                return false;

        // Check filter
        for (FVDGNode node : vdg.getFilters())
            if (!isMarked(node, color))
                return false;

        // Check LOF
        for (LOFVDGNode node : vdg.getLof())
            if (!isMarked(node, color))
                return false;

        // Check LOE
        for (LOEVDGNode node : vdg.getLoe())
            if (!isMarked(node, color))
                return false;

        return true;
    }

    /**
     * Only evals, filters and LOF nodes count; leaves and LOE nodes are ignored, so an AQG whose
     * colored nodes are all leaf variables is still empty.
     */
    public static boolean isEmpty(AQG aqg, Object color) throws LeSelectException
    {
        VDG vdg = aqg.getVDG();

        // Check eval
        for (EVDGNode node : vdg.getEval())
            if (isMarked(node, color))
                return false;

        // Check filter
        for (FVDGNode node : vdg.getFilters())
            if (isMarked(node, color))
                return false;

        // Check LOF
        for (LOFVDGNode node : vdg.getLof())
            if (isMarked(node, color))
                return false;

        return true;
    }

    // True for a single-block, single-leaf AQG whose evals and filters are all additional
    public static boolean isAnAdditionalAQG(AQG aqg)
    {
        // Both counts must be exactly one; with more blocks or leaves the AQG is never treated as
        // additional.
        if (aqg.getBlockExpressions().length != 1)
            return false;
        if (aqg.getLeaves().length != 1)
            return false;

        VDG vdg = aqg.getVDG();

        // The root block is the only block here, given the count check above.
        BlockExpression be = aqg.getRootBlock();

        // Check eval
        for (EVDGNode node : vdg.getEval(be))
        {
            if (!node.isAdditional())
                return false;
        }

        // Check filter
        for (FVDGNode node : vdg.getFilters(be))
            if (!node.isAdditional())
                return false;

        return true;
    }

    /**
     * Find all unmarked & additional nodes at this block & remove them
     * 
     * @param be
     * @return the removed nodes
     */
    public static List<VDGNode> cleanUpAdditionalNodes(BlockExpression be)
        throws LeSelectException
    {
        // Removes the block's evals and filters that are additional and carry no OBJECT mark; any
        // color, even one unrelated to the caller, keeps a node.
        VDG vdg = be.getAQG().getVDG();
        List<VDGNode> removedNodes = new ArrayList<VDGNode>();

        // Clean eval nodes
        for (EVDGNode node : vdg.getEval(be))
        {
            if (getColor(node) == null && node.isAdditional())
            {
                removedNodes.add(node);
                // After removal, each input's outgoing link to the node is dropped so that no
                // remaining node still lists the removed one as a consumer.
                vdg.removeVDGNode(node);
                for (VDGLink link : node.getIncomingLinks())
                {
                    link.getSource().removeOutgoing(link);
                }
            }
        }

        // Clean filter nodes
        for (FVDGNode node : vdg.getFilters(be))
        {
            if (getColor(node) == null && node.isAdditional())
            {
                removedNodes.add(node);
                vdg.removeVDGNode(node);
                for (VDGLink link : node.getIncomingLinks())
                {
                    link.getSource().removeOutgoing(link);
                }
            }
        }

        // The removed nodes still hold their incoming links; only the sources' side of each link
        // was cleared.
        return removedNodes;
    }

    /**
     * A null color never matches, not even an uncolored node; comparison uses equals on the mark's
     * object.
     */
    public static boolean isMarked(VDGNode node, Object color)
    {
        Object nodeColor = getColor(node);
        return (color != null && nodeColor != null && nodeColor.equals(color));
    }

    /**
     * True when the node's color equals any entry of colors; a null list or an uncolored node
     * gives false.
     */
    public static boolean isMarked(VDGNode node, List<Object> colors)
    {
        Object nodeColor = getColor(node);
        if (colors == null || nodeColor == null)
        {
            return false;
        }
        for (Object color : colors)
        {
            if (nodeColor.equals(color))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only that a mark of this type exists, whatever value it holds.
     */
    public static boolean isMarked(VDGNode node, VDGMarkType type)
    {
        VDGMark mark = node.getMark(type);
        return (mark != null);
    }

    /**
     * A node without inputs counts as having all inputs marked; sources are cast to
     * VariableVDGNode before the check.
     */
    public static boolean hasAllInputMarked(VDGNode vdgNode, VDGMarkType type)
    {
        VDGLink[] links = vdgNode.getIncomingLinks();
        if (links.length == 0)
        {
            return true;
        }
        for (int i = 0; i < links.length; i++)
        {
            if (!isMarked((VariableVDGNode) links[i].getSource(), type))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for an empty array, as do the other areAllMarked overloads.
     */
    public static boolean areAllMarked(VDGNode[] vdgNodes, VDGMarkType type)
    {
        for (VDGNode vdgNode : vdgNodes)
        {
            if (!isMarked(vdgNode, type))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Iterable variant used with lists such as the parents from getParents; empty input gives
     * true.
     */
    public static boolean areAllMarked(Iterable<VDGNode> vdgNodes, Object color)
    {
        for (VDGNode vdgNode : vdgNodes)
        {
            if (!isMarked(vdgNode, color))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean areAllMarked(VDGNode[] vdgNodes, Object color)
    {
        for (VDGNode vdgNode : vdgNodes)
        {
            if (!isMarked(vdgNode, color))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Each node must carry one of the colors, not necessarily the same one.
     */
    public static boolean areAllMarked(VDGNode[] vdgNodes, List<Object> colors)
    {
        for (VDGNode vdgNode : vdgNodes)
        {
            if (!isMarked(vdgNode, colors))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * With no incoming links the loop does not run and the result is true.
     */
    public static boolean hasAllInputMarked(VDGNode vdgNode, Object color)
    {
        for (VDGLink link : vdgNode.getIncomingLinks())
        {
            if (!isMarked(link.getSource(), color))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The color is the object stored in the node's OBJECT mark; the cast requires that mark to be
     * a VDGObjectMarkImpl, and an unmarked node has no color.
     */
    public static Object getColor(VDGNode node)
    {
        VDGObjectMarkImpl mark = (VDGObjectMarkImpl) node.getMark(VDGMarkType.OBJECT);

        if (mark != null)
        {
            return mark.getObject();
        }

        return null;
    }

    /**
     * Finds the block on the preserved side of an LOJ, used when the LOJ's preserved nodes cannot
     * give it.
     */
    public static BlockExpression getPreservedBE(BlockExtension loj) throws LeSelectException
    {
        // The VDG is taken from the LOJ's AQG, so the LOJ must belong to one.
        VDG vdg = loj.getAQG().getVDG();
        VDGNode[] preservedVar = vdg.getPreservedNodes(loj);

        // For loj that are null accepting OR that have no preserved variables
        if (vdg.isNullAccepting(loj) || preservedVar.length == 0)
        {
            // For null-accepting LOJs, or those with no preserved nodes, the block comes from the
            // AQG link from block to LOJ, such as the one compactConstants adds.
            BlockExpression be = loj.getAQG().getLinkedPreservedBE(loj);
            if (be == null)
                throw new LeSelectInternalException("No preserved BE has been found");
            return be;
        }

        // Non null accepting LOJ
        if (preservedVar[0].getType() == VDGNodeTypes.LOE) // LOE
        {
            // For an LOE node the block is that of the variable node feeding it; only the first
            // preserved node is consulted.
            return ((LOEVDGNode) preservedVar[0]).getIncomingVariableVDGNode().getBlockExpression();
        }

        return ((VariableVDGNode) preservedVar[0]).getBlockExpression();
    }

    /**
     * Returns the scan node behind a plan-node CQG node, and null for null input, AQG nodes and
     * other plan nodes.
     */
    public static ScanAccessNode getScanAccessNode(CQGNode cqgNode)
    {
        if (cqgNode == null)
        {
            return null;
        }

        // Only NOT_AQG nodes are cast to PlanNodeCQGNodeImpl below; the type check guards that
        // cast.
        if (cqgNode.getType() != CQGNode.NOT_AQG) // plan node
        {
            return null;
        }

        PlanNode planNode = ((PlanNodeCQGNodeImpl) cqgNode).getPlanNode();

        if (!(planNode instanceof ScanAccessNode))
        {
            return null;
        }

        return (ScanAccessNode) planNode;
    }

    // Replaces oldVar by newVar in the variable, expression or disjunction of the node
    public static void replaceVariable(VDGNode vdgNode, PlanVariable oldVar, PlanVariable newVar)
    {

        // The expression and disjunction replace methods take lists, so the single pair is
        // wrapped.
        List<PlanVariable> oldVariables = new ArrayList<PlanVariable>();
        List<PlanVariable> newVariables = new ArrayList<PlanVariable>();
        oldVariables.add(oldVar);
        newVariables.add(newVar);

        switch (vdgNode.getType())
        {
        // A W node takes the new variable directly, and the plan tree records oldVar and newVar as
        // equivalent.
        case VDGNodeTypes.W: // W
            ((WVDGNode) vdgNode).setPlanVariable(newVar);
            oldVar.getPlanTree().addEquivalency(oldVar, newVar);
            break;

        // Eval and filter expressions are rewritten in place; node types not listed, such as V and
        // P, are left unchanged.
        case VDGNodeTypes.E: // EVAL
            PlanEvalVariable var = (PlanEvalVariable) ((VariableVDGNode) vdgNode).getPlanVariable();
            var.getExpression().replaceVariables(oldVariables, newVariables);
            break;

        case VDGNodeTypes.F: // FILTER
            Disjunction fDisj = ((FVDGNode) vdgNode).getDisjunction();
            fDisj.replaceVariables(oldVariables, newVariables);
            break;

        case VDGNodeTypes.LOF: // LOF
            Disjunction lofDisj = ((LOFVDGNode) vdgNode).getDisjunction();
            lofDisj.replaceVariables(oldVariables, newVariables);
            break;

        // LOE nodes carry a variable, so only that reference is swapped, with no equivalence
        // recorded.
        case VDGNodeTypes.LOE: // LOE
            ((LOEVDGNode) vdgNode).setPlanVariable(newVar);
            break;
        }
    }

    /**
     * Generate the <b>default</b> order of {@link BlockExpression} of an {@link AQG}. This order is
     * determined based on preserved/nullable block relation.
     * 
     * @param aqg
     *            the AQG to generate the order
     * @return the default order of the blocks of this AQG
     * @throws LeSelectException
     */
    public static ArrayList<BlockExpression> generateBlockExpressionOrder(AQG aqg)
        throws LeSelectException
    {
        // Orders blocks so that each nullable block follows every block holding its LOJ's
        // preserved nodes: root first, then repeatedly the nullable block of the first waiting LOJ
        // whose preserved blocks are already placed.
        VDG vdg = aqg.getVDG();
        ArrayList<BlockExpression> result = new ArrayList<BlockExpression>();
        List<BlockExtension> lojsToProcess = new ArrayList<BlockExtension>();
        for (BlockExtension loj : aqg.getBlockExtensions())
        {
            lojsToProcess.add(loj);
        }

        // The root block starts the order; each loop pass appends exactly one nullable block, so
        // the result has one entry per LOJ plus the root.
        result.add(aqg.getRootBlock());
        while (!lojsToProcess.isEmpty())
        {
            BlockExpression nextBlock = null;
            candidates: for (BlockExtension loj : lojsToProcess)
            {
                boolean isCandidate = true;
                // An LOJ with no preserved nodes is a candidate at once; for example with L1
                // preserved in root R and nullable N1, and L2 preserved in N1 and nullable N2, the
                // result is [R, N1, N2] whatever order getBlockExtensions gives.
                for (VDGNode node : vdg.getPreservedNodes(loj))
                {
                    // V and E nodes give their block directly; any other preserved node is cast to
                    // LOE and placed by the block of its incoming variable node.
                    if ((node.getType() == VDGNodeTypes.V)
                        || (node.getType() == VDGNodeTypes.E))
                    {
                        VariableVDGNode varNode = (VariableVDGNode) node;
                        if (!result.contains(varNode.getBlockExpression()))
                        {
                            isCandidate = false;
                            break;
                        }
                    }
                    else
                    {
                        LOEVDGNode loe = (LOEVDGNode) node;
                        if (!result.contains(loe.getIncomingVariableVDGNode().getBlockExpression()))
                        {
                            isCandidate = false;
                            break;
                        }
                    }
                }
                if (isCandidate)
                {
                    nextBlock = aqg.getNullableBlock(loj);
                    // The LOJ is removed from the list being iterated, and the labelled break that
                    // follows ends that iteration at once.
                    lojsToProcess.remove(loj);
                    break candidates;
                }
            }
            if (nextBlock == null)
            {
                // No waiting LOJ has all its preserved blocks placed, so no order can be
                // completed.
                throw new LeSelectInternalException(" No next block found");
            }
            result.add(nextBlock);
        }
        return result;
    }

    /**
     * Get a list of expressions from a filter with one single variable and a constant. For example,
     * if we have a filter of the form
     * 
     * <pre>
     * ?varA = 3 OR ?varA = 4
     * </pre>
     * 
     * then the expressions returned by this method would be
     * 
     * <pre>
     * 3, 4
     * </pre>
     * 
     * In the case of IN binding relation, the in values expressions are also returned.
     * 
     * @param filter
     *            the filter to process
     * @return the expressions that appear as right side of a V = expression in a filter
     * @throws LeSelectException
     */
    public static List<Expression> getConstantsFromBindingRelation(FVDGNode filter)
        throws LeSelectException
    {
        // Collects, for each term of a constant binding relation, the side that is not the plain
        // variable; for an IN relation the IN values of the non-variable side.
        Disjunction disj = filter.getDisjunction();
        List<Expression> result = new ArrayList<Expression>();
        // Case A = 3 OR A = 4
        if (disj.isConstantBindingRelation())
        {
            // Each term contributes one expression, so A = 3 OR A = 4 gives [3, 4], and 3 = A
            // gives [3] because the left side is then not the variable.
            for (int i = 0; i < disj.countTerms(); i++)
            {
                Term term = filter.getDisjunction().getTerm(i);
                if (term.getLeftExpression().isSimpleVariable())
                {
                    result.add(term.getRightExpression());
                }
                else
                {
                    result.add(term.getLeftExpression());
                }
            }
        }
        // Case A IN (3, 4)
        else if (disj.isInBindingRelation())
        {
            // Only the first term is read in the IN case, giving the list of IN values as returned
            // by the expression.
            Term term = filter.getDisjunction().getTerm(0);
            if (term.getLeftExpression().isSimpleVariable())
            {
                result = term.getRightExpression().getInValuesExpressions();
            }
            else
            {
                result = term.getLeftExpression().getInValuesExpressions();
            }
        }

        // A filter that is neither kind of relation yields an empty list.
        return result;
    }

    /**
     * Test whether an eval contains a parameter usage recursively.
     * 
     * @param eval
     *            the eval to check params on
     * @return true if the eval contains a parameter usage and false in other case
     */

    public static boolean containsBindingParameter(EVDGNode eval)
    {
        // Breadth-first walk over eval inputs: a P source ends the search with true, an E source
        // is queued, and any other source, such as a V node, is not followed.
        ArrayList<EVDGNode> toVisit = new ArrayList<EVDGNode>();
        toVisit.add(eval);
        while (toVisit.size() > 0)
        {
            // Nodes are taken from the front of the list, so nearer inputs are checked first; no
            // visited set is kept.
            VDGLink[] inLinks = toVisit.remove(0).getIncomingLinks();
            for (int i = 0; i < inLinks.length; i++)
            {
                VDGNode source = inLinks[i].getSource();
                if (source.getType() == VDGNodeTypes.P) // parameter definition
                {
                    return true;
                }
                else if (source.getType() == VDGNodeTypes.E) // eval
                {
                    toVisit.add((EVDGNode) source);
                }
            }
        }
        return false;
    }

    /**
     * Only V nodes can be restricted; every other node type counts as accessible.
     */
    public static boolean isAccessible(VDGNode node)
    {
        // only leaf variables may be restricted
        if (node.getType() != VDGNodeTypes.V)
        {
            return true;
        }

        VVDGNode vNode = (VVDGNode) node;

        // A V node is inaccessible when its AQG leaf has an access restriction that lists the
        // node's variable among its unsolved variables.
        AccessRestrictionNode accessRestriction = vNode.getAQGLeaf().getAccessRestriction();

        if (accessRestriction == null)
        {
            return true;
        }

        return !accessRestriction.getUnsolvedVariables().contains(vNode.getPlanVariable());
    }

    /**
     * AQG leaves, plan nodes that are not access restrictions, and target-table restrictions are
     * accessible; other restrictions only when they have no unsolved variables.
     */
    public static boolean isAccessible(CQGNode leaf) throws LeSelectException
    {
        if (leaf.getType() == CQGNode.AQG)
        {
            return true;
        }

        PlanNode planNode = ((PlanNodeCQGNodeImpl) leaf).getPlanNode();

        if (!(planNode instanceof AccessRestrictionNode))
        {
            return true;
        }

        // Target-table restrictions are accepted before the unsolved-variable check, so their
        // unsolved variables do not matter here.
        if (planNode instanceof TargetTableAccessRestrictionNode)
        {
            return true;
        }

        AccessRestrictionNode accessRestrictionNode = (AccessRestrictionNode) planNode;

        return !accessRestrictionNode.hasUnsolvedVariables();
    }

    /**
     * Performs the simple constant compaction for the AQG by replacing the nodes of constant
     * expression with those constants.<br>
     * Updates the parent evals and filters with the constant expression and removes the link from
     * the constant input node.
     * 
     * @param aqg
     * @throws LeSelectException
     */

    public static void compactConstants(AQG aqg) throws LeSelectException
    {
        // Blocks are compacted one at a time; propagation does not cross block boundaries.
        for (BlockExpression be : aqg.getBlockExpressions())
        {
            compactConstants(be);
        }
    }

    /**
     * Works through a queue of the block's constant evals, substituting each constant's expression
     * into every same-block consumer and dropping the link; a consumer eval that becomes
     * all-constant is folded and queued, so c1 = 2 with e = c1 + 3 turns e into 5 and then pushes
     * 5 onward.
     */
    public static void compactConstants(BlockExpression be) throws LeSelectException
    {
        AQG aqg = be.getAQG();
        VDG vdg = aqg.getVDG();

        List<EVDGNode> constants = vdg.getConstantEvalsAsList(be);
        while (!constants.isEmpty())
        {
            EVDGNode constant = constants.remove(0);
            // The outgoing links are read once into an array, so removing links inside the loop
            // does not disturb the iteration.
            for (VDGLink linkOut : constant.getOutgoingLinks())
            {
                VDGNode parentNode = linkOut.getDestination();
                switch (parentNode.getType())
                {
                case VDGNodeTypes.E: // EVAL
                    EVDGNode parentENode = (EVDGNode) parentNode;
                    // A consumer in another block is left as is; the break leaves the switch only,
                    // and the next link is processed.
                    if (parentENode.getBlockExpression() != constant.getBlockExpression())
                        break;

                    PlanEvalVariable oldEval = parentENode.getPlanEvalVariable();
                    // replaceInput returns a new eval variable with the constant's expression in
                    // place of its input variable; the old variable is kept for the equivalence
                    // below.
                    PlanEvalVariable newEval = Utils.replaceInput(oldEval,
                        constant.getPlanEvalVariable(), constant.getPlanEvalVariable()
                            .getExpression());

                    // Only when every operand is now constant is the eval computed and queued for
                    // further propagation.
                    if (newEval.getExpression().containsOnlyConstants())
                    {
                        newEval = Utils.computeConstantExpression(newEval);
                        constants.add(parentENode);
                    }

                    // Update var mapping for constant elimination
                    newEval.getPlanTree().addEquivalency(newEval, oldEval);

                    // Update eval variable
                    parentENode.setPlanEvalVariable(newEval);

                    // Remove link
                    parentNode.removeIncoming(linkOut);
                    // Both ends of the link are removed so the consumer no longer depends on the
                    // constant.
                    constant.removeOutgoing(linkOut);

                    break;
                case VDGNodeTypes.F: // FILTER
                    FVDGNode parentFNode = (FVDGNode) parentNode;
                    if (parentFNode.getBlockExpression() != constant.getBlockExpression())
                        break;

                    Disjunction disj = Utils.replaceInput(parentFNode.getDisjunction(),
                        constant.getPlanEvalVariable(), constant.getPlanEvalVariable()
                            .getExpression());
                    parentFNode.setDisjunction(disj);

                    // Remove link
                    parentNode.removeIncoming(linkOut);
                    constant.removeOutgoing(linkOut);

                    break;
                case VDGNodeTypes.LOF: // LOF
                    LOFVDGNode parentLOFNode = (LOFVDGNode) parentNode;
                    BlockExtension loj = parentLOFNode.getBlockExtension();
                    // A nullable-side link is folded only when the constant lives in the LOJ's
                    // nullable block; links of other types are folded whatever the constant's
                    // block.
                    if ((linkOut.getType() == VDGLinkTypes.N)
                        && (constant.getBlockExpression() != aqg.getNullableBlock(loj)))
                        break;

                    Disjunction lojDisj = Utils.replaceInput(parentLOFNode.getDisjunction(),
                        constant.getPlanEvalVariable(), constant.getPlanEvalVariable()
                            .getExpression());
                    parentLOFNode.setDisjunction(lojDisj);

                    // Remove link
                    parentNode.removeIncoming(linkOut);
                    constant.removeOutgoing(linkOut);

                    // Link the constant's block to the loj when the loj has no preserved side left
                    if (linkOut.getType() == VDGLinkTypes.P)
                    {
                        // When the LOJ is left without preserved nodes and has no linked preserved
                        // block, the constant's block is linked to it, which is the block
                        // getPreservedBE then returns.
                        if ((vdg.getPreservedNodes(loj).length == 0)
                            && (aqg.getLinkedPreservedBE(loj) == null))
                        {
                            ((AQGImpl) aqg).addLink(constant.getBlockExpression().getID(), loj
                                .getID());
                        }

                    }
                    break;
                }
            }
        }
    }

    /**
     * Each block is handled on its own; filters in other blocks are not rewritten.
     */
    public static void compactBooleanEvaluations(AQG aqg) throws LeSelectException
    {
        for (BlockExpression be : aqg.getBlockExpressions())
        {
            compactBooleanEvaluation(be);
        }
    }

    /**
     * For a same-block filter of the form X = true over a boolean equality eval X, the filter's
     * disjunction becomes the equality itself, the eval's inputs feed the filter by D links, and
     * the eval is dropped when nothing else consumes it; e = (a = b) with filter e = true becomes
     * filter a = b.
     */
    public static void compactBooleanEvaluation(BlockExpression be) throws LeSelectException
    {
        AQG aqg = be.getAQG();
        VDGImpl vdg = (VDGImpl) aqg.getVDG();
        List<EVDGNode> booleanEvaluations = new ArrayList<EVDGNode>();

        // compute a list of evaluations that are boolean (i.e. "equality")
        for (EVDGNode eval : vdg.getEval(be))
            if (eval.getExpression().getOutputType() == WrapperTypes.BOOLEAN) // boolean
            {
                Node rootExpNode = (Node) eval.getExpression().getAnalysedExpressionNode();
                // Only evals whose analysed root is an equality are collected; other boolean evals
                // are left untouched.
                if (rootExpNode.isEquality())
                {
                    booleanEvaluations.add(eval);
                }
            }

        while (!booleanEvaluations.isEmpty())
        {
            EVDGNode boolEval = booleanEvaluations.remove(0);
            // For each successor triple (successor X Link Type):

            for (VDGLink linkOut : boolEval.getOutgoingLinks())
            {
                VDGNode parentNode = linkOut.getDestination();

                switch (parentNode.getType())
                {
                    // if parent is an FVDGNode:
                case VDGNodeTypes.F: // FILTER
                    FVDGNode parentFNode = (FVDGNode) parentNode;
                    // if parent node is not in the same block
                    if (parentFNode.getBlockExpression() != boolEval.getBlockExpression())
                        break;

                    // Skip equality filters that are not constant binding relations
                    Disjunction disj = parentFNode.getDisjunction();
                    // Equality filters are skipped unless they are constant binding relations, so
                    // a filter comparing two variables is not rewritten.
                    if (!disj.isConstantBindingRelation() && disj.isEquality())
                        break;

                    // Search the single term which is of the form "X = boolean"
                    Boolean booleanExpression = null;
                    // Only the first term is inspected; the boolean constant may stand on either
                    // side of the variable.
                    Term term = parentFNode.getDisjunction().getTerm(0);
                    if (term.getLeftExpression().isSimpleVariable())
                    {
                        Constant constant = ((Node) disj.getTerm(0).getRightExpression()
                            .getAnalysedExpressionNode()).getConstant();
                        if (constant != null && constant.getType() == WrapperTypes.BOOLEAN) // boolean
                            booleanExpression = constant.booleanValue();
                    }
                    else
                    {
                        Constant constant = ((Node) disj.getTerm(0).getLeftExpression()
                            .getAnalysedExpressionNode()).getConstant();
                        if (constant != null && constant.getType() == WrapperTypes.BOOLEAN) // boolean
                            booleanExpression = constant.booleanValue();
                    }

                    // if "X = true" optimization can be applied
                    if (booleanExpression != null && booleanExpression == true)
                    {
                        // The new term and disjunction are built through the eval variable's plan
                        // tree.
                        PlanTree planTree = boolEval.getPlanEvalVariable().getPlanTree();

                        // Build a filter term from the expression of the boolean evaluation
                        Node whereNode = (Node) boolEval.getExpression().getAnalysedExpressionNode();
                        WhereExpressionNode whereExpressionNode = new WhereExpressionNode(whereNode);
                        List<PlanVariable> leftVar = new ArrayList<PlanVariable>();
                        List<PlanVariable> rightVar = new ArrayList<PlanVariable>();
                        // The eval's variables are split by index: the first as many as the left
                        // child of the equality holds go left, the rest right, which matches the
                        // variable list only if it lists left-child variables first; (a + b) = c
                        // gives left [a, b] and right [c].
                        int nbLeftVar = (whereNode.getChild(0).getVariables()).getVariablesCount();
                        VariableNodeList allVariables = whereNode.getVariables();
                        int nbTotalVar = allVariables.getVariablesCount();
                        for (int i = 0; i < nbLeftVar; i++)
                        {
                            Variable aVar = allVariables.getVariable(i);
                            // Each analysed variable's position selects the matching plan variable
                            // of the eval expression.
                            leftVar.add((boolEval.getExpression()).getVariable(aVar.getPosition()));

                        }
                        for (int i = nbLeftVar; i < nbTotalVar; i++)
                        {
                            Variable aVar = allVariables.getVariable(i);
                            rightVar.add((boolEval.getExpression()).getVariable(aVar.getPosition()));
                        }
                        Term newTerm = planTree.createTerm(whereExpressionNode, leftVar, rightVar);

                        // Create new Disjunction
                        List<Term> terms = new ArrayList<Term>();
                        terms.add(newTerm);

                        Disjunction newDisjunction = planTree.createDisjunction(terms);

                        // Update VDG
                        parentFNode.setDisjunction(newDisjunction);

                        // The eval-to-filter link is removed on both ends before the eval's own
                        // inputs are linked directly to the filter.
                        parentNode.removeIncoming(linkOut);
                        boolEval.removeOutgoing(linkOut);

                        for (VDGLink link : boolEval.getIncomingLinks())
                        {
                            // The filter now reads the eval's inputs itself, so each input gets a
                            // D link to it.
                            vdg.addLink(link.getSource(), parentNode, VDGLinkTypes.D);
                        }

                        // The eval is removed only when it has no other consumer, and its inputs'
                        // outgoing links are cleared first so none point at a removed node.
                        if (boolEval.getOutgoingLinks().length == 0)
                        {
                            for (VDGLink link : boolEval.getIncomingLinks())
                            {
                                link.getSource().removeOutgoing(link);
                            }

                            vdg.removeVDGNode(boolEval);
                        }

                    }

                }
            }
        }
    }

    /**
     * This optimization simplifies evaluations:
     * <ul>
     * <li>Replaces sub-expressions with only constant operands by their computed constant
     * <li>Remove if-then-else statement when its condition is constant
     * <li>Simplifies AND operators with a boolean constant operand and operators with a null
     * constant operand
     * </ul>
     * Examples :
     * <p>
     * if(true, x, y) -> x
     * <p>
     * if(false, x, y) -> y
     * <p>
     * x And true -> x
     * <p>
     * x And false -> false
     * 
     * @param aqg
     * @param planTree
     */
    public static void simplifyEvaluations(AQG aqg, PlanTree planTree) throws LeSelectException
    {
        // Evals of a block are simplified before the filters, and both passes run for every block.
        for (BlockExpression be : aqg.getBlockExpressions())
        {
            simplifyEvaluations(be);
            simplifyEvaluationsInFilter(be, planTree);
        }
    }

    /**
     * Runs simplifyExpr on each eval of the block, then, when the result is still an eval whose
     * root is an IF_ELSE call with a constant condition, replaces the eval by the chosen branch.
     */
    public static void simplifyEvaluations(BlockExpression be) throws LeSelectException
    {
        AQG aqg = be.getAQG();
        VDG vdg = aqg.getVDG();
        List<EVDGNode> allEvaluations = vdg.getEvalsAsList(be);

        while (!allEvaluations.isEmpty())
        {
            EVDGNode eval = allEvaluations.remove(0);

            // simplifyExpr may return the same eval, a new eval node, or a variable node when the
            // expression reduced to a plain variable.
            VariableVDGNode simplifyVar = simplifyExpr(eval);
            // A variable result needs nothing more; the eval was already replaced inside
            // simplifyExpr.
            if (simplifyVar.getType() == VDGNodeTypes.E) // still an eval
            {
                eval = (EVDGNode) simplifyVar;
                Node expressionNode = (Node) eval.getExpression().getAnalysedExpressionNode();
                // Simplify IF_THEN_ELSE with constant if parameter
                Function function = null;
                if (expressionNode.getType() == Node.FUNCTION) // function call
                {
                    function = expressionNode.getFunction();

                    ExpressionTreeFactory etf = eval.getExpression().getExpressionTreeFactory();

                    // Only IF_ELSE calls with a constant condition are simplified
                    String ifElseName = FunctionRepository.getFunctionName(FunctionRepository.IF_ELSE);

                    // Function calls other than IF_ELSE are left as simplifyExpr produced them.
                    if (function == null || function.getName().equalsIgnoreCase(ifElseName) == false)
                        continue;

                    Node firstArgument = expressionNode.getChild(0);
                    if (firstArgument.containsOnlyConstants())
                    {
                        boolean argResult = Utils.computeConstantCondition(etf, firstArgument);
                        Node returnArgument = null;
                        // The first argument picks the branch: true gives child 1, false gives
                        // child 2.
                        if (argResult)
                            returnArgument = expressionNode.getChild(1);
                        else
                            returnArgument = expressionNode.getChild(2);

                        // Compute match between variables of the subexpression (returnArgument)
                        // and the parent expression (expressionNode)

                        VariableNodeList oldAnaVars = expressionNode.getVariables();
                        // Plan variables are matched to the analysed variables by index, so the
                        // branch's variables can be mapped back through
                        // computeSubExpressionVariables.
                        List<PlanVariable> oldOpVars = eval.getPlanEvalVariable().getExpression()
                            .getVariables();

                        VariableNodeList newAnaVars = returnArgument.getVariables();
                        List<PlanVariable> newOpVars = computeSubExpressionVariables(oldOpVars,
                            oldAnaVars, newAnaVars);

                        // A branch that is a plain variable replaces the eval with that variable's
                        // VDG node, and the loop moves on.
                        if (returnArgument.isSimpleVariable())
                        { // Propagate to
                            // parent node
                            VariableVDGNode varNode = vdg.getVariable(newOpVars.get(0));
                            // Replace occurence in filters and other eval an clean up vdg
                            replaceVar(vdg, eval, varNode);
                            continue;
                        }

                        // Re-create an eval and variable
                        PlanEvalVariable newEval = eval.getPlanEvalVariable().getPlanTree()
                            .createArtificialEvaluationNode(returnArgument, newOpVars)
                            .getVariable();

                        returnArgument.getVariables();

                        // Create the new eval
                        EVDGNode newEvalNode = ((VDGImpl) vdg).createEVDGNode(newEval, be);
                        // Only inputs whose variables appear in the branch are linked to the new
                        // eval, so the dropped branch no longer feeds it.
                        linkKeptInputs(vdg, eval, newEvalNode, newOpVars);
                        // Replace expression in filter
                        // Remove old node
                        replaceVar(vdg, eval, newEvalNode);
                        // The new eval is queued again so that a root IF_ELSE it still holds can
                        // be reduced in a later pass.
                        allEvaluations.add(newEvalNode);
                    }
                }
            }
        }
    }

    /**
     * Folds each constant side of each filter term; the filter list comes from the whole VDG
     * rather than from be alone.
     */
    private static void simplifyEvaluationsInFilter(BlockExpression be, PlanTree planTree)
        throws LeSelectException
    {
        AQG aqg = be.getAQG();
        VDG vdg = aqg.getVDG();
        List<FVDGNode> allFilters = vdg.getFiltersAsList();

        while (!allFilters.isEmpty())
        {
            FVDGNode filter = allFilters.remove(0);

            Disjunction d = filter.getDisjunction();
            List<Term> newTerms = new ArrayList<Term>();
            boolean isRewritten = false;
            for (int j = 0; j < d.countTerms(); j++)
            {
                Term t = d.getTerm(j);
                Expression le = t.getLeftExpression();
                Expression re = t.getRightExpression();

                Expression simplifiedLeftExpr = simplify(planTree, le);
                Expression simplifiedRightExpr = simplify(planTree, re);

                // The condition node is duplicated so that the original term's node is not changed
                // when a side is replaced.
                Node newCond = (Node) t.getConditionalNode().getAnalysedExpressionNode()
                    .duplicateForEval();

                List leftVars = le.getVariables();
                List rightVars = re.getVariables();
                // A folded left side replaces child 0 and a folded right side child 1, and the
                // term's variable list for that side is taken from the folded expression.
                if (simplifiedLeftExpr != null)
                {
                    Node newInputNode = (Node) simplifiedLeftExpr.getAnalysedExpressionNode()
                        .duplicateForEval();
                    newCond.setChild(0, newInputNode);
                    leftVars = simplifiedLeftExpr.getVariables();
                }

                if (simplifiedRightExpr != null)
                {
                    Node newInputNode = (Node) simplifiedRightExpr.getAnalysedExpressionNode()
                        .duplicateForEval();
                    newCond.setChild(1, newInputNode);
                    rightVars = simplifiedRightExpr.getVariables();
                }

                // Terms with no folded side are reused as they are.
                if (simplifiedLeftExpr == null && simplifiedRightExpr == null)
                {
                    newTerms.add(t);
                }
                else
                {
                    isRewritten = true;
                    Term newTerm = planTree.createTerm(new WhereExpressionNode(newCond), leftVars,
                        rightVars);

                    newTerms.add(newTerm);
                }

                // Once any term has been rewritten, the filter receives a disjunction built from
                // the terms collected so far.
                if (isRewritten)
                {
                    filter.setDisjunction(planTree.createDisjunction(newTerms));
                }
            }
        }
    }

    /**
     * Folds an expression to one constant when it holds only constants and is not already a single
     * constant, a collection or an interval, or when it calls functions with no variables and no
     * parameters; returns null when it does not fold or the result is null, so 2 + 3 becomes 5.
     */
    private static Expression simplify(PlanTree planTree, Expression expr) throws LeSelectException
    {
        int nodeType = ((Node) expr.getAnalysedExpressionNode()).getType();
        boolean rewrite = false;

        if (expr.containsOnlyConstants() && expr.isSimpleConstant() == false
            && nodeType != Node.COLLECTION && nodeType != Node.INTERVAL)
        {
            rewrite = true;
        }
        else if (expr.containsFunctionCall() && expr.countVariables() == 0
            && expr.containsParameters() == false)
        {
            rewrite = true;
        }

        if (rewrite)
        {
            // Compute expression at this level
            ExpressionTree expressionTree = expr.toExpressionTree(new int[] {});
            // The expression tree is built with no input columns and no output holders, then
            // computed once to read the value.
            ValueHolder vh = expressionTree.connectOutputHolders(new ValueHolder[0]);
            expressionTree.compute();
            if (vh != null && vh.isNull == false)
            {
                int cstType = expr.getOutputType();
                // vh.isNull is false at this point, so the constant is built from stringValue with
                // the expression's output type.
                Node cstNode = new Node(new Constant(cstType, vh.isNull ? null : vh.stringValue()),
                    Node.CONSTANT);
                cstNode.setResultType(cstType);

                Expression cstExpression = planTree.createExpression(cstNode);

                return cstExpression;
            }
            else
            {
                return null;
            }
        }
        else
            return null;
    }

    /**
     * - Replace all occurrence of OldNode by NewNode<br>
     * - Updates equivalence table in planTree
     * 
     * @param vdg
     * @param oldNode
     * @param newNode
     */
    private static void replaceVar(VDG vdg, VariableVDGNode oldNode, VariableVDGNode newNode)
    {
        // Outgoing links move from the old node to the new one; a W destination also takes the new
        // variable, since W nodes store their variable directly.
        for (VDGLink link : oldNode.getOutgoingLinks())
        {
            if (link.getDestination().getType() == VDGNodeTypes.W) // W
            {
                ((WVDGNode) link.getDestination()).setPlanVariable(newNode.getPlanVariable());
            }
            link.setSource(newNode);
            newNode.addOutgoing(link);
        }

        // The old node's inputs drop their links to it before it is removed, so no remaining node
        // lists it as a consumer.
        for (VDGLink link : oldNode.getIncomingLinks())
        {
            link.getSource().removeOutgoing(link);
        }
        vdg.removeVDGNode(oldNode);
        // Add equivalence
        newNode.getPlanVariable().getPlanTree().addEquivalency(oldNode.getPlanVariable(),
            newNode.getPlanVariable());
    }

    /**
     * Maps each analysed variable of a sub-expression to the plan variable at the same index in
     * the full expression; with plan variables [a, b, c] analysed as [A, B, C], a sub-expression
     * using [C, A] yields [c, a].
     */
    private static List<PlanVariable> computeSubExpressionVariables(List<PlanVariable> oldOpVars,
        VariableNodeList oldAnaVars, VariableNodeList newAnaVars) throws LeSelectException
    {
        List<PlanVariable> newOpVars = new ArrayList<PlanVariable>();
        for (int i = 0; i < newAnaVars.getVariablesCount(); i++)
        {
            PlanVariable newOpVar = null;
            for (int j = 0; j < oldAnaVars.getVariablesCount(); j++)
            {
                // When several analysed variables match, the last match wins.
                if (newAnaVars.getVariableNode(i).equals(oldAnaVars.getVariableNode(j)))
                {
                    newOpVar = oldOpVars.get(j);
                }
            }
            // A sub-expression variable missing from the full expression cannot be mapped, and the
            // simplification is abandoned with an error.
            if (newOpVar == null)
                throw new LeSelectInternalException("Wrong eval simplification");
            newOpVars.add(newOpVar);
        }
        return newOpVars;
    }

    /**
     * Simplifies filters with constant terms in each block of the AQG.
     * 
     * @param aqg
     * @return the blocks containing a filter that always evaluates to false
     */
    public static List<BlockExpression> simplifyFilters(AQG aqg, PlanTree planTree)
        throws LeSelectException
    {
        // Collects the blocks in which some filter evaluates to false; filters that evaluate to
        // true are removed as a side effect.
        List<BlockExpression> emptyBE = new ArrayList<BlockExpression>();
        for (BlockExpression be : aqg.getBlockExpressions())
        {
            if (simplifyFilters(be, planTree))
                emptyBE.add(be);
        }
        return emptyBE;
    }

    /**
     * Simplifies filter on :
     * <ul>
     * <li>TRUE/FALSE in one term<br>
     * <li>TRUE in disjunction<br>
     * </ul>
     * Filters that are TRUE are removed; of the filters that are FALSE only one is kept.
     * 
     * @param be
     * @return true if a filter of the block always evaluates to false
     */
    public static boolean simplifyFilters(BlockExpression be, PlanTree planTree)
        throws LeSelectException
    {
        // Classifies each term of each filter of the block as true, false or unknown, then folds
        // the disjunction: true removes the filter, false marks it, and unknown keeps only the
        // terms that are not constant.
        AQG aqg = be.getAQG();
        VDG vdg = aqg.getVDG();

        FVDGNode[] allCstFilters = vdg.getFilters(be);

        List<FVDGNode> falseFilters = new ArrayList<FVDGNode>();

        // Local codes for the per-term result; cstUnknown covers both non-constant terms and terms
        // not yet known.
        final int cstTrue = 0;
        final int cstFalse = 1;
        final int cstUnknown = -2; // Unknown or non constant
        // Process all filters
        for (FVDGNode filter : allCstFilters)
        {
            Disjunction disj = filter.getDisjunction();

            // Filter terms
            int[] termEvaluationArray = new int[disj.countTerms()];
            // Filter term by term
            for (int i = 0; i < disj.countTerms(); i++)
            {
                Term t = disj.getTerm(i);

                // A term is evaluated only when its whole condition holds constants; anything else
                // is unknown.
                if (t.getConditionalNode().getAnalysedExpressionNode().containsOnlyConstants() == false)
                    termEvaluationArray[i] = cstUnknown;
                else
                {
                    boolean evaluatesTrue = Utils.computeConstantTerm(t);
                    if (evaluatesTrue)
                        termEvaluationArray[i] = cstTrue;
                    else
                        termEvaluationArray[i] = cstFalse;
                }
            }

            // OR filter
            List<Term> termsToKeep = new ArrayList<Term>();
            int evaluateDisjunction = cstUnknown;
            // Term 0 seeds the disjunction's result and, when unknown, is the first term kept.
            evaluateDisjunction = termEvaluationArray[0];

            if (evaluateDisjunction == cstUnknown)
                termsToKeep.add(disj.getTerm(0));

            // Propagate in disjunction
            for (int j = 1; j < termEvaluationArray.length && evaluateDisjunction != cstTrue; j++)
            {
                // The loop stops at the first true term, drops false terms and keeps unknown ones;
                // [false, x > 1, true] folds to true, [false, x > 1] keeps only x > 1, and [false,
                // false] stays false.
                switch (termEvaluationArray[j])
                {
                case cstTrue:
                    evaluateDisjunction = cstTrue;
                    break;
                case cstFalse:
                    break;
                default:
                    // The literal -2 is the same value as cstUnknown.
                    evaluateDisjunction = -2;
                    termsToKeep.add(disj.getTerm(j));
                }
            }

            // Update filter
            switch (evaluateDisjunction)
            {
            // A filter that is always true is removed; one that is always false is kept for now
            // and handled below.
            case cstTrue:
                removeFilter(vdg, filter);
                break;
            case cstFalse:
                falseFilters.add(filter);
                break;
            default:
                // A partly constant filter is rebuilt from its unknown terms and keeps its
                // additional flag.
                Disjunction newDisjunction = planTree.createDisjunction(termsToKeep);
                newDisjunction.setAdditional(filter.isAdditional());
                filter.setDisjunction(newDisjunction);
            }
        }
        // One false filter is kept as representative, preferring one that is not additional; every
        // other false filter is removed.
        FVDGNode rep = null;
        for (FVDGNode filter : falseFilters)
        {
            // Select a non-additional filter to be FALSE representative
            if (filter.isAdditional() == false)
            {
                rep = filter;
                // The filter is removed from the list being iterated, and the break that follows
                // ends the iteration at once.
                falseFilters.remove(filter);
                break;
            }
        }
        // if no filter defined and FALSE filter => use the 1st one
        if (rep == null && falseFilters.size() > 0)
            rep = falseFilters.remove(0);
        // With three false filters of which the second is not additional, the second stays and the
        // other two are removed; the result is true whenever a representative exists.
        for (FVDGNode filter : falseFilters)
            removeFilter(vdg, filter);
        return rep != null;
    }

    /**
     * The inputs' outgoing links to the filter are dropped before the node is removed, so no
     * remaining node still lists it.
     */
    private static void removeFilter(VDG vdg, FVDGNode filter)
    {
        for (VDGLink link : filter.getIncomingLinks())
        {
            link.getSource().removeOutgoing(link);
        }
        vdg.removeVDGNode(filter);
    }

    /**
     * Rewrites a duplicate of the eval's expression bottom-up, then swaps the eval for a variable
     * node when the result is a plain variable, or for a new eval node otherwise; when nothing
     * changes the original eval is returned.
     */
    private static VariableVDGNode simplifyExpr(EVDGNode eval) throws LeSelectException
    {
        BlockExpression be = eval.getBlockExpression();
        VDG vdg = be.getAQG().getVDG();

        ExpressionTreeFactory etf = eval.getExpression().getExpressionTreeFactory();

        AnalysedExpressionNode initNode = eval.getPlanEvalVariable().getExpression()
            .getAnalysedExpressionNode();

        // Rewriting happens on a duplicate, so the eval's own expression stays intact until the
        // new eval replaces it.
        Node exprNode = ((Node) initNode).duplicate();
        Stack<Node> nodesToProcess = toStack(exprNode);
        // Analysed and plan variables are taken before any rewrite, so variables that survive can
        // be mapped back afterwards.
        VariableNodeList oldAnaVars = exprNode.getVariables();
        List<PlanVariable> oldOpVars = eval.getPlanEvalVariable().getExpression().getVariables();
        boolean change = false;

        // Travels node recursively
        while (!nodesToProcess.isEmpty())
        {
            // Work on last pushed one
            Node currNode = nodesToProcess.pop();
            // Handled cases:
            // 1- Replace constant expression by CST
            // 2- AND with a boolean constant operand
            // 3- IF_ELSE with a constant condition
            // 4- Operator with a null constant operand
            // 5- Function calls without variables
            if (currNode.isParametrized() == false && currNode.getType() != Node.IS_NULL
                && currNode.getType() != Node.IS_NOT_NULL
                && currNode.getType() != Node.COLLECTION)
            {
                // If cst expression not atomic
                if (currNode.getNumberOfChildren() > 0)
                {
                    // A subtree with children made only of constants is computed and replaced by a
                    // constant of its result type; a null result leaves it unchanged.
                    if (currNode.containsOnlyConstants())
                    {
                        ExpressionTree expressionTree = etf.createAnalysedExpressionNodeET(
                            currNode, new int[] {});
                        ValueHolder vh = expressionTree.connectOutputHolders(new ValueHolder[0]);
                        expressionTree.compute();
                        if (vh != null && vh.isNull == false)
                        {
                            // Compute type
                            int cstType = currNode.getResultType();
                            Node cstNode = new Node(new Constant(cstType,
                                vh.isNull ? null : vh.stringValue()), Node.CONSTANT);
                            cstNode.setResultType(cstType);

                            // The call is placed before || so replaceInput runs even when change
                            // is already true.
                            change = replaceInput(exprNode, currNode, cstNode) || change;
                        }
                    }
                    else
                    {

                        // An AND with a constant operand reduces to the other operand for true and
                        // to the false constant for false: x AND true gives x, and false AND x
                        // gives false.
                        if (currNode.getType() == Node.AND)// AND
                        {
                            Node child1 = currNode.getChild(0);
                            Node child2 = currNode.getChild(1);
                            if (child1.isConstant())
                            {
                                Constant c = child1.getConstant();
                                String value = c.quotedStringValue();
                                if (value.equals("true"))
                                // string is quoted
                                {
                                    change = replaceInput(exprNode, currNode, child2) || change;
                                }
                                else if (value.equals("false"))
                                {
                                    change = replaceInput(exprNode, currNode, child1) || change;
                                }
                            }
                            else if (child2.isConstant())
                            {
                                Constant c = child2.getConstant();
                                String value = c.quotedStringValue();
                                if (value.equals("true"))
                                // string is quoted
                                {
                                    change = replaceInput(exprNode, currNode, child1) || change;
                                }
                                else if (value.equals("false"))
                                {
                                    change = replaceInput(exprNode, currNode, child2) || change;
                                }
                            }
                        }
                        else if (currNode.getType() == Node.FUNCTION) // Function
                        {
                            Function function = null;
                            function = currNode.getFunction();

                            // Only IF_ELSE calls with a constant condition are simplified
                            String ifElseName = FunctionRepository.getFunctionName(FunctionRepository.IF_ELSE);

                            // A function other than IF_ELSE is skipped and the next node is taken
                            // from the stack.
                            if (function == null || function.getName().equalsIgnoreCase(ifElseName) == false)
                                continue;

                            Node firstArgument = currNode.getChild(0);
                            if (firstArgument.containsOnlyConstants())
                            {
                                boolean argResult = Utils.computeConstantCondition(etf,
                                    firstArgument);
                                Node returnArgument = null;
                                if (argResult)
                                    returnArgument = currNode.getChild(1);
                                else
                                    returnArgument = currNode.getChild(2);

                                // The IF_ELSE node is replaced by the branch its constant
                                // condition selects.
                                change = replaceInput(exprNode, currNode, returnArgument) || change;
                            }
                        }
                        else if (currNode.getType() == Node.MULTIPLY)
                        {
                            // A null constant operand replaces the other operand
                            Node newNode = null;
                            // For a multiply with a null constant operand, the other operand is
                            // replaced by that null constant rather than the multiply node itself,
                            // so x * null becomes null * null.
                            Node oldNode = null;
                            if (currNode.getChild(0).isConstant())
                            {
                                Constant c = currNode.getChild(0).getConstant();
                                if (c.isNull())
                                {
                                    newNode = currNode.getChild(0);
                                    oldNode = currNode.getChild(1);
                                }
                            }
                            else if (currNode.getChild(1).isConstant())
                            {
                                Constant c = currNode.getChild(1).getConstant();
                                if (c.isNull())
                                {
                                    newNode = currNode.getChild(1);
                                    oldNode = currNode.getChild(0);
                                }
                            }
                            if (newNode != null)
                                change = replaceInput(exprNode, oldNode, newNode) || change;
                        }
                    }
                }
                else
                {
                    // Node without children: compute function calls without variables
                    if (currNode.containsFunctionCall())
                    {
                        // A node with no children that calls functions and uses no variables is
                        // computed once and replaced by its constant value.
                        if (currNode.getVariables().getVariablesCount() == 0)
                        {
                            ExpressionTree expressionTree = etf.createAnalysedExpressionNodeET(
                                currNode, new int[] {});
                            ValueHolder vh = expressionTree.connectOutputHolders(new ValueHolder[0]);
                            expressionTree.compute();
                            if (vh != null && vh.isNull == false)
                            {
                                // Compute type
                                int cstType = currNode.getResultType();
                                Node cstNode = new Node(new Constant(cstType,
                                    vh.isNull ? null : vh.stringValue()), Node.CONSTANT);
                                cstNode.setResultType(cstType);

                                change = replaceInput(exprNode, currNode, cstNode) || change;
                            }
                        }
                    }
                }
            }
        }
        if (change == false)
            return eval;

        // Update variables
        VariableNodeList newAnaVars = exprNode.getVariables();
        List<PlanVariable> newOpVars = computeSubExpressionVariables(oldOpVars, oldAnaVars,
            newAnaVars);

        // When the rewritten expression is one variable, the eval is replaced by that variable's
        // existing VDG node.
        if (exprNode.isSimpleVariable())
        { // Propagate to parent node
            VariableVDGNode varNode = vdg.getVariable(newOpVars.get(0));

            // Replace occurence in filters and other eval an clean up vdg
            replaceVar(vdg, eval, varNode);
            return varNode;

        }

        // Re-create an eval and variable
        PlanEvalVariable newEval = eval.getPlanEvalVariable().getPlanTree()
            .createArtificialEvaluationNode(exprNode, newOpVars).getVariable();

        exprNode.getVariables();

        // The new eval node is created in the same block as the old eval.
        EVDGNode newEvalNode = ((VDGImpl) vdg).createEVDGNode(newEval, be);
        linkKeptInputs(vdg, eval, newEvalNode, newOpVars);
        // Replace expression in filter
        // Remove old node
        replaceVar(vdg, eval, newEvalNode);

        return newEvalNode;

    }

    /**
     * Only inputs of the old eval whose variable survives the simplification are linked to the
     * new eval, so dropped branches lose their dependency.
     */
    private static void linkKeptInputs(VDG vdg, EVDGNode oldEval, EVDGNode newEvalNode,
        List<PlanVariable> newOpVars)
    {
        for (VDGLink vdgLink : oldEval.getIncomingLinks())
        {
            VDGNode vdgNode = vdgLink.getSource();
            // Only variable-carrying sources can be relinked; other input nodes are not carried
            // over to the new eval.
            if (vdgNode instanceof VariableVDGNode)
            {
                VariableVDGNode varVdgNode = (VariableVDGNode) vdgNode;
                if (newOpVars.contains(varVdgNode.getPlanVariable()))
                {
                    ((VDGImpl) vdg).addLink(vdgNode, newEvalNode, VDGLinkTypes.D);
                }
            }
        }
    }

    /**
     * Breadth-first search below rootNode for a child equal to oldNode; the first match is
     * replaced in its parent and true is returned, and rootNode itself is not compared.
     */
    public static boolean replaceInput(Node rootNode, Node oldNode, Node newInput)
        throws LeSelectException
    {
        List<Node> nodes = new ArrayList<Node>();
        nodes.add(rootNode);
        while (nodes.isEmpty() == false)
        {
            Node aNode = nodes.remove(0);
            for (int i = 0; i < aNode.getNumberOfChildren(); i++)
            {
                Node currChild = aNode.getChild(i);
                // Null children are skipped, so a partly filled node does not stop the search.
                if (currChild != null)
                {
                    if (currChild.equals(oldNode))
                    {
                        aNode.setChild(i, newInput);
                        return true;
                    }
                    else
                    {
                        nodes.add(currChild);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pushes nodes in breadth-first order so popping gives deeper levels first; for a + (b * c) it
     * pushes PLUS, a, MULT, b, c and pops c, b, MULT, a, PLUS, so children are simplified before
     * their parents.
     */
    private static Stack<Node> toStack(Node exprNode)
    {
        List<Node> delta = new ArrayList<Node>();
        Stack<Node> result = new Stack<Node>();
        delta.add(exprNode);

        while (!delta.isEmpty())
        {
            Node elt = delta.remove(0);
            result.push(elt);
            for (int i = 0; i < elt.getNumberOfChildren(); i++)
            {
                delta.add(elt.getChild(i));
            }
        }
        return result;
    }
}
