/*
 * Keeps the variable dependency graph of an AQG, whose nodes are leaf variables, evals, filters,
 * left outer filters and evals, outputs and binding parameters, joined by typed directed links.
 * Creation methods number each node from one shared counter and register it through addVDGNode.
 * That method files block-scoped kinds in per-block maps keyed by BlockExpression or
 * BlockExtension, and puts outputs and parameters in flat lists. Graph-wide getters walk the
 * blocks and extensions the AQG reports, in its order, and join the per-block lists, so lookups,
 * toString and getAllNodes depend on that AQG. Links are held by the nodes, while replaceVariable,
 * the move methods and the equivalence helpers rewire nodes or regroup them across blocks or into
 * another VDGImpl.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.FakeVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanBindingParameterVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.PVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.PVDGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.WVDGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VDGImpl implements VDG {

    /**
     * The aqg associated to this vdg
     */
    private AQG aqg;

    /**
     * The list of variable nodes for each block Expression.
     */
    private Map<BlockExpression, List<VVDGNode>> vInBE;

    /**
     * The list of Filter nodes for each block Expression
     */
    private Map<BlockExpression, List<FVDGNode>> fInBE;

    /**
     * The list of Eval nodes for each block Expression
     */
    private Map<BlockExpression, List<EVDGNode>> eInBE;

    /**
     * The list of LOEVDGNode for each LOJ.
     */
    private Map<BlockExtension, List<LOEVDGNode>> loeInLOJ;

    /**
     * The list of LOFVDGNode for each LOJ.
     */
    private Map<BlockExtension, List<LOFVDGNode>> lofInLOJ;

    /**
     * The list of Output variables.
     */
    private List<WVDGNode> wList;

    /**
     * The list of parameter variables.
     */
    private List<PVDGNode> pList;

    /**
     * Counter used to number the created nodes.
     */
    private int variableCount;

    /**
     * Create an empty VDG.
     */
    public VDGImpl(AQG aqg) {
        // The five per-block maps are TreeMaps built without a comparator, so their keys are
        // compared by natural ordering: BlockExpression and BlockExtension must be Comparable, and
        // a lookup finds a list by compareTo rather than by equals.
        this.aqg = aqg;
        wList = new ArrayList<WVDGNode>();
        pList = new ArrayList<PVDGNode>();
        vInBE = new TreeMap<BlockExpression, List<VVDGNode>>();
        fInBE = new TreeMap<BlockExpression, List<FVDGNode>>();
        eInBE = new TreeMap<BlockExpression, List<EVDGNode>>();
        loeInLOJ = new TreeMap<BlockExtension, List<LOEVDGNode>>();
        lofInLOJ = new TreeMap<BlockExtension, List<LOFVDGNode>>();
        // Ids come from this single counter for every node kind, so they follow creation order
        // across the whole graph; a node that replaces another gets a fresh id instead of reusing
        // the old one.
        variableCount = 0;
    }

    /**
     * The same link object goes into the destination's incoming list and the source's outgoing
     * list, which keeps both ends consistent for walks in either direction, such as the backward
     * walk in getLeafVVDGVars.
     */
    public void addLink(VDGNode src, VDGNode dest, int type) {
        VDGLink link = new VDGLinkImpl(src, dest, type);
        dest.addIncoming(link);
        src.addOutgoing(link);
    }

    public void insertLoe(VVDGNode oldNode, LOEVDGNode loe, BlockExpression rightBE) {
    }

    /**
     * The output node takes the plan variable of the node it reads from and is wired to it by a
     * single D link; outputs are not block-scoped, so addVDGNode just appends it to the output
     * list.
     */
    public WVDGNode createWVDGNode(VariableVDGNode vNode) {
        // Create the node (type 2: output variable)
        WVDGNode wNode = new WVDGNodeImpl(variableCount++, VDGNodeTypes.W, vNode.getPlanVariable());
        addVDGNode(wNode);

        // Create the link (type 3: regular)
        VDGLink link = new VDGLinkImpl(vNode, wNode, VDGLinkTypes.D);
        wNode.addIncoming(link);
        vNode.addOutgoing(link);

        return wNode;
    }

    /**
     * The lookup goes through getVariable(PlanVariable), which searches leaves of every block,
     * then evals, then parameter nodes. The given block is used only when a new leaf is made, so
     * an existing node for the variable is returned even if it lives in another block.
     */
    public VVDGNode getOrCreateVVDGNode(PlanVariable var, BlockExpression be) {
        VariableVDGNode vNode = getVariable(var);
        if (vNode == null) {
            vNode = new VVDGNodeImpl(variableCount++, VDGNodeTypes.V, var, be);
            addVDGNode(vNode);
        }
        return (VVDGNode) vNode;
    }

    /**
     * Creates a leaf without any duplicate check, so calling it twice for one variable registers
     * two leaves in the block's list, and getVariable finds the earlier one first.
     */
    public VVDGNode createVVDGNode(PlanVariable var, BlockExpression be) {
        // Create the node
        VariableVDGNode vNode = new VVDGNodeImpl(variableCount++, VDGNodeTypes.V, var, be);
        addVDGNode(vNode);
        return (VVDGNode) vNode;
    }

    /**
     * Same as the two-argument form, then ties the leaf to its AQG leaf; that tie is what
     * getVDGLeaves(CQGNode), getLeafVariables(CQGNode) and getOrphelinVar test by identity.
     */
    public VVDGNode createVVDGNode(PlanVariable var, BlockExpression be, CQGNode aqgLeaf) {
        // Create the node
        VVDGNode vNode = createVVDGNode(var, be);
        vNode.setAQGLeaf(aqgLeaf);
        return vNode;
    }

    /**
     * LOE nodes are filed under the left outer join block extension rather than under a block
     * expression, so they show up only through getLoe and the extension-based move method.
     */
    public LOEVDGNode createLOEVDGNode(PlanVariable var, BlockExtension loj) {
        // Create the LOE node
        LOEVDGNode loe = new LOEVDGNodeImpl(variableCount++, VDGNodeTypes.LOE, var, loj);
        addVDGNode(loe);
        return loe;
    }

    /**
     * The block given here is the one the filter is listed under for getFilters(be), getEquiF and
     * the equivalence manager. No links are made, so the filter's inputs have to be wired
     * separately.
     */
    public FVDGNode createFVDGNode(Disjunction d, BlockExpression be, boolean isBindingFunction) {
        FVDGNode vdgNode = new FVDGNodeImpl(variableCount++, VDGNodeTypes.F, d, be, isBindingFunction);
        addVDGNode(vdgNode);
        return vdgNode;
    }

    /**
     * The search covers only this block's leaves and evals plus the graph's parameter nodes. When
     * it finds a match, replaceVariable moves that node's outgoing links onto the new eval, so the
     * nodes that consumed the old variable now consume the eval; the new node gets no incoming
     * links here.
     */
    public EVDGNode createEVDGNode(PlanEvalVariable var, BlockExpression be) {
        // Check whether the node already exists for this plan variable
        VariableVDGNode oldVdgNode = getVariable(be, var);

        // Create the EVDG node
        EVDGNodeImpl evalNode = new EVDGNodeImpl(variableCount++, VDGNodeTypes.E, var, be);
        if (oldVdgNode != null) {
            // Replace the VDGNode
            replaceVariable(oldVdgNode, evalNode);
        }
        addVDGNode(evalNode);
        return evalNode;
    }

    /**
     * Unlike the eval case, the search for an existing node is graph-wide, so a leaf for the same
     * variable in any block of the AQG is replaced by this parameter node and its outgoing links
     * move over.
     */
    public PVDGNode createPVDGNode(PlanBindingParameterVariable var, BlockExpression be) {
        // Check whether the node already exists for this plan variable
        VariableVDGNode oldVdgNode = getVariable(var);

        // Create the P variable node
        PVDGNodeImpl pNode = new PVDGNodeImpl(variableCount++, VDGNodeTypes.P, var, be);
        if (oldVdgNode != null) {
            // Replace the VDGNode
            replaceVariable(oldVdgNode, pNode);
        }
        addVDGNode(pNode);
        return pNode;
    }

    /**
     * Mirrors createFVDGNode but files the node by block extension; its preserved and nullable
     * inputs are told apart later by the P and N types of its incoming links.
     */
    public LOFVDGNode createLOFVDGNode(Disjunction d, BlockExtension bex) {
        LOFVDGNode vdgNode = new LOFVDGNodeImpl(variableCount++, VDGNodeTypes.LOF, d, bex);
        addVDGNode(vdgNode);
        return vdgNode;
    }

    /**
     * The first match wins, in the order leaves of be, evals of be, then parameter nodes of the
     * whole graph, and matching uses PlanVariable.equals. Example: if variable X has both a leaf
     * in be and a parameter node, the leaf is returned. Returns null when nothing matches.
     */
    public VariableVDGNode getVariable(BlockExpression be, PlanVariable variable) {
        VariableVDGNode[] node = this.getLeafVariables(be);
        for (int i = 0; i < node.length; i++) {
            PlanVariable var = node[i].getPlanVariable();
            if (var.equals(variable)) {
                return node[i];
            }
        }
        // Then look among the eval nodes of the block
        node = this.getEval(be);
        for (int i = 0; i < node.length; i++) {
            PlanVariable var = node[i].getPlanVariable();
            if (var.equals(variable)) {
                return node[i];
            }
        }
        // Then look among the binding parameter nodes
        node = this.getPVariables();
        for (int i = 0; i < node.length; i++) {
            PlanVariable var = node[i].getPlanVariable();
            if (var.equals(variable)) {
                return node[i];
            }
        }
        return null;
    }

    /**
     * Visits blocks in the leaf map's key order, not the AQG's order, and runs the block-scoped
     * search for each. Because the parameter step is not block-scoped, a parameter node can match
     * while the first visited block is searched. A block is visited only if it has a key in the
     * leaf map, so with no leaf registered anywhere the result is null.
     */
    @Override
    public VDGNode getVDGNode(PlanVariable variable) {
        Iterator<BlockExpression> it = vInBE.keySet().iterator();
        while (it.hasNext()) {
            VDGNode result = getVariable(it.next(), variable);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Graph-wide form of the block search: all leaves across the AQG's blocks, then all evals,
     * then parameter nodes. The first equals match is returned, or null if there is none.
     */
    @Override
    public VariableVDGNode getVariable(PlanVariable variable) {
        VariableVDGNode[] node = this.getLeafVariables();

        for (int i = 0; i < node.length; i++) {
            PlanVariable var = node[i].getPlanVariable();
            if (var.equals(variable)) {
                return node[i];
            }
        }
        // Then look among the eval nodes
        node = this.getEval();
        for (int i = 0; i < node.length; i++) {
            PlanVariable var = node[i].getPlanVariable();
            if (var.equals(variable)) {
                return node[i];
            }
        }
        // Then look among the binding parameter nodes
        node = this.getPVariables();
        for (int i = 0; i < node.length; i++) {
            PlanVariable var = node[i].getPlanVariable();
            if (var.equals(variable)) {
                return node[i];
            }
        }
        return null;
    }

    /**
     * Builds a tag-style dump in which each section is written only when it has at least one node,
     * so an empty graph prints just the opening and closing vdg tags. Sections come in the order
     * leaves, parameters, filters, evals, lofs, loes, outputs.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(" <vdg> \n\n");
        VVDGNode[] v = getVDGLeaves();
        if (v.length > 0) {
            result.append(" <leaves> \n");
            for (int i = 0; i < v.length; i++) {
                result.append(" <leaf> " + v[i] + " </leaf> \n");
            }
            result.append(" </leaves> \n\n");
        }
        PVDGNode[] p = getPVariables();
        if (p.length > 0) {
            result.append(" <Parameters> \n");
            for (int i = 0; i < p.length; i++) {
                result.append(" <p> " + p[i] + " </p> \n");
            }
            result.append(" </Parameters> \n\n");
        }
        FVDGNode[] f = getFilters();
        if (f.length > 0) {
            result.append(" <filters> \n");
            for (int i = 0; i < f.length; i++) {
                result.append(" <filter> " + f[i] + " </filter> \n");
            }
            result.append(" </filters> \n\n");
        }
        EVDGNode[] e = getEval();
        if (e.length > 0) {
            result.append(" <evals> \n");
            for (int i = 0; i < e.length; i++) {
                result.append(" <eval> " + e[i] + " </eval> \n");
            }
            result.append(" </evals> \n\n");
        }
        LOFVDGNode[] lof = getLof();
        if (lof.length > 0) {
            result.append(" <lofs> \n");
            for (int i = 0; i < lof.length; i++) {
                result.append(" <lof> " + lof[i] + " </lof> \n");
            }
            result.append(" </lofs> \n\n");
        }
        LOEVDGNode[] loe = getLoe();
        if (loe.length > 0) {
            result.append(" <loes> \n");
            for (int i = 0; i < loe.length; i++) {
                result.append(" <loe> " + loe[i] + " </loe> \n");
            }
            result.append(" </loes> \n\n");
        }
        WVDGNode[] w = getWVariables();
        if (w.length > 0) {
            result.append(" <Outputvars> \n");
            for (int i = 0; i < w.length; i++) {
                result.append(" <w> " + w[i] + " </w> \n");
            }
            result.append(" </Outputvars> \n\n");
        }
        result.append(" </vdg> ");
        return result.toString();
    }

    /**
     * Joins the leaf lists in the order of aqg.getBlockExpressions(), so nodes filed under a block
     * the AQG does not list are left out. A new array is built on each call, and changing it does
     * not touch the graph.
     */
    @Override
    public VVDGNode[] getVDGLeaves() {
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        BlockExpression[] be = aqg.getBlockExpressions();
        for (int i = 0; i < be.length; i++) {
            List<VVDGNode> vdgNodes = vInBE.get(be[i]);
            if (vdgNodes != null) {
                result.addAll(vdgNodes);
            }
        }
        return result.toArray(new VVDGNode[result.size()]);
    }

    /**
     * An unknown block yields an empty array rather than null.
     */
    @Override
    public VVDGNode[] getVDGLeaves(BlockExpression be) {
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        List<VVDGNode> vdgNodes = vInBE.get(be);
        if (vdgNodes != null) {
            result.addAll(vdgNodes);
        }
        return result.toArray(new VVDGNode[result.size()]);
    }

    /**
     * Block-scoped kinds are appended to a list created on first use for their block, while W and
     * P nodes go to flat lists. Adding the same node twice lists it twice, and a node whose type
     * matches no case is not registered.
     */
    @Override
    public void addVDGNode(VDGNode vdgNode) {
        AQGBlock block;
        // Node types: 1 leaf variable, 2 output, 3 eval, 4 filter,
        // 5 left outer filter, 6 left outer eval, 7 parameter
        switch (vdgNode.getType()) {
        case VDGNodeTypes.V:
            block = ((VVDGNode) vdgNode).getBlockExpression();
            List<VVDGNode> vList = vInBE.get(block);
            if (vList == null) {
                vList = new ArrayList<VVDGNode>();
                // The cast is needed because the local is typed AQGBlock while the map key is
                // BlockExpression.
                vInBE.put((BlockExpression) block, vList);
            }
            vList.add((VVDGNode) vdgNode);
            break;
        case VDGNodeTypes.W:
            wList.add((WVDGNode) vdgNode);
            break;
        case VDGNodeTypes.E:
            block = ((EVDGNode) vdgNode).getBlockExpression();
            List<EVDGNode> eList = eInBE.get(block);
            if (eList == null) {
                eList = new ArrayList<EVDGNode>();
                eInBE.put((BlockExpression) block, eList);
            }
            eList.add((EVDGNode) vdgNode);
            break;
        case VDGNodeTypes.F:
            block = ((FVDGNode) vdgNode).getBlockExpression();
            List<FVDGNode> fList = fInBE.get(block);
            if (fList == null) {
                fList = new ArrayList<FVDGNode>();
                fInBE.put((BlockExpression) block, fList);
            }
            fList.add((FVDGNode) vdgNode);
            break;
        case VDGNodeTypes.LOF:
            block = ((LOFVDGNode) vdgNode).getBlockExtension();
            List<LOFVDGNode> lofList = lofInLOJ.get(block);
            if (lofList == null) {
                lofList = new ArrayList<LOFVDGNode>();
                lofInLOJ.put((BlockExtension) block, lofList);
            }
            lofList.add((LOFVDGNode) vdgNode);
            break;
        case VDGNodeTypes.LOE:
            block = ((LOEVDGNode) vdgNode).getBlockExtension();
            List<LOEVDGNode> loeList = loeInLOJ.get(block);
            if (loeList == null) {
                loeList = new ArrayList<LOEVDGNode>();
                loeInLOJ.put((BlockExtension) block, loeList);
            }
            loeList.add((LOEVDGNode) vdgNode);
            break;
        case VDGNodeTypes.P:
            pList.add((PVDGNode) vdgNode);
            break;
        }
    }

    /**
     * The node is looked up under its current block, so it must be removed before its block
     * changes; emptied lists stay in the maps. Links are not touched, so they have to be detached
     * separately, as replaceVariable does.
     */
    @Override
    public void removeVDGNode(VDGNode vdgNode) {
        switch (vdgNode.getType()) {
        case VDGNodeTypes.V:
            List<VVDGNode> vList = vInBE.get(((VVDGNode) vdgNode).getBlockExpression());
            if (vList != null) {
                vList.remove(vdgNode);
            }
            break;
        case VDGNodeTypes.W:
            wList.remove((WVDGNode) vdgNode);
            break;
        case VDGNodeTypes.E:
            List<EVDGNode> eList = eInBE.get(((EVDGNode) vdgNode).getBlockExpression());
            if (eList != null) {
                eList.remove(vdgNode);
            }
            break;
        case VDGNodeTypes.F:
            List<FVDGNode> fList = fInBE.get(((FVDGNode) vdgNode).getBlockExpression());
            if (fList != null) {
                fList.remove(vdgNode);
            }
            break;
        case VDGNodeTypes.LOF:
            List<LOFVDGNode> lofList = lofInLOJ.get(((LOFVDGNode) vdgNode).getBlockExtension());
            if (lofList != null) {
                lofList.remove(vdgNode);
            }
            break;
        case VDGNodeTypes.LOE:
            List<LOEVDGNode> loeList = loeInLOJ.get(((LOEVDGNode) vdgNode).getBlockExtension());
            if (loeList != null) {
                loeList.remove(vdgNode);
            }
            break;
        case VDGNodeTypes.P:
            pList.remove((PVDGNode) vdgNode);
            break;
        }

    }

    /**
     * Compares AQG leaves by identity (==), not by equals, across all leaves of the AQG's blocks;
     * no match gives an empty array.
     */
    @Override
    public VVDGNode[] getVDGLeaves(CQGNode c) {
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        VVDGNode[] allLeaves = this.getVDGLeaves();
        for (VVDGNode leaf : allLeaves) {
            if (leaf.getAQGLeaf() == c) {
                result.add(leaf);
            }
        }
        if (result != null) {
            return result.toArray(new VVDGNode[result.size()]);
        }
        return new VVDGNode[0];
    }

    /**
     * List form of the same identity filter, returned as a fresh list that can be modified without
     * affecting the graph.
     */
    @Override
    public List<VVDGNode> getVDGLeavesAsList(CQGNode c) {
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        VVDGNode[] allLeaves = this.getVDGLeaves();
        for (VVDGNode leaf : allLeaves) {
            if (leaf.getAQGLeaf() == c) {
                result.add(leaf);
            }
        }
        return result;
    }

    /**
     * Converts the stored list directly; an unknown block gives an empty array.
     */
    @Override
    public EVDGNode[] getEval(BlockExpression be) {
        List<EVDGNode> result = eInBE.get(be);
        if (result != null) {
            return result.toArray(new EVDGNode[result.size()]);
        }
        return new EVDGNode[0];
    }

    /**
     * Returns a copy, so adding to or removing from the result does not change the graph.
     */
    @Override
    public List<EVDGNode> getEvalsAsList(BlockExpression be) {
        List<EVDGNode> result = new ArrayList<EVDGNode>();
        List<EVDGNode> evals = eInBE.get(be);
        if (evals != null) {
            result.addAll(evals);
        }
        return result;
    }

    /**
     * Keeps the evals whose isConstant() is true, in the order they were added to the block.
     */
    @Override
    public EVDGNode[] getConstantEvals(BlockExpression be) {
        List<EVDGNode> result = new ArrayList<EVDGNode>();

        List<EVDGNode> evals = eInBE.get(be);
        if (evals != null) {
            for (int i = 0; i < evals.size(); i++) {
                EVDGNode eval = evals.get(i);
                if (eval.isConstant()) {
                    result.add(eval);
                }
            }
        }
        return result.toArray(new EVDGNode[result.size()]);
    }

    @Override
    public List<EVDGNode> getConstantEvalsAsList(BlockExpression be) {
        List<EVDGNode> result = new ArrayList<EVDGNode>();

        List<EVDGNode> evals = eInBE.get(be);
        if (evals != null) {
            for (int i = 0; i < evals.size(); i++) {
                EVDGNode eval = evals.get(i);
                if (eval.isConstant()) {
                    result.add(eval);
                }
            }
        }
        return result;
    }

    /**
     * Scans every block the AQG reports and gathers constant evals block by block, in AQG block
     * order.
     */
    @Override
    public List<EVDGNode> getConstantEvalsAsList() {
        List<EVDGNode> result = new ArrayList<EVDGNode>();
        for (BlockExpression be : aqg.getBlockExpressions()) {
            List<EVDGNode> evals = eInBE.get(be);
            if (evals != null) {
                for (int i = 0; i < evals.size(); i++) {
                    EVDGNode eval = evals.get(i);
                    if (eval.isConstant()) {
                        result.add(eval);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the leaves of the block that carry no AQG leaf (getAQGLeaf() is null), such as those
     * made by createVVDGNode without a CQGNode or by getOrCreateVVDGNode.
     */
    protected VVDGNode[] getOrphelinVar(BlockExpression be) {
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        List<VVDGNode> vs = vInBE.get(be);
        if (vs != null) {
            for (int i = 0; i < vs.size(); i++) {
                VVDGNode v = vs.get(i);
                if (v.getAQGLeaf() == null) {
                    result.add(v);
                }
            }
        }
        return result.toArray(new VVDGNode[result.size()]);
    }

    /**
     * Same pattern as getConstantEvals, applied to the filters of one block.
     */
    @Override
    public FVDGNode[] getConstantFilters(BlockExpression be) {
        List<FVDGNode> result = new ArrayList<FVDGNode>();

        List<FVDGNode> filters = fInBE.get(be);
        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                FVDGNode filter = filters.get(i);
                if (filter.isConstant()) {
                    result.add(filter);
                }
            }
        }
        return result.toArray(new FVDGNode[result.size()]);
    }

    /**
     * Graph-wide evals, joined in AQG block order.
     */
    @Override
    public EVDGNode[] getEval() {
        List<EVDGNode> result = new ArrayList<EVDGNode>();
        BlockExpression[] be = aqg.getBlockExpressions();
        for (int i = 0; i < be.length; i++) {
            if (eInBE.get(be[i]) != null) {
                result.addAll(eInBE.get(be[i]));
            }
        }
        return result.toArray(new EVDGNode[result.size()]);
    }

    @Override
    public FVDGNode[] getFilters(BlockExpression be) {
        List<FVDGNode> result = fInBE.get(be);
        if (result != null) {
            return result.toArray(new FVDGNode[result.size()]);
        }
        return new FVDGNode[0];
    }

    @Override
    public List<FVDGNode> getFiltersAsList(BlockExpression be) {
        List<FVDGNode> result = new ArrayList<FVDGNode>();
        List<FVDGNode> filters = fInBE.get(be);
        if (filters != null) {
            result.addAll(filters);
        }
        return result;
    }

    /**
     * Graph-wide filters in AQG block order; buildEquivalenceManager and getAllNodes read this
     * list.
     */
    @Override
    public FVDGNode[] getFilters() {

        List<FVDGNode> result = new ArrayList<FVDGNode>();
        BlockExpression[] be = aqg.getBlockExpressions();
        for (int i = 0; i < be.length; i++) {
            if (fInBE.get(be[i]) != null) {
                result.addAll(fInBE.get(be[i]));
            }
        }
        return result.toArray(new FVDGNode[result.size()]);
    }

    @Override
    public VVDGNode[] getLeafVariables(BlockExpression be) {
        List<VVDGNode> result = vInBE.get(be);
        if (result != null) {
            return result.toArray(new VVDGNode[result.size()]);
        }
        return new VVDGNode[0];
    }

    /**
     * Filters the graph-wide leaves by the identity of their AQG leaf; passing null returns the
     * leaves that have none.
     */
    @Override
    public VVDGNode[] getLeafVariables(CQGNode aqgLeaf) {
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        for (VVDGNode vNode : getLeafVariables()) {
            if (vNode.getAQGLeaf() == aqgLeaf) {
                result.add(vNode);
            }
        }
        return result.toArray(new VVDGNode[result.size()]);
    }

    /**
     * Searches leaves only, skipping evals and parameter nodes, so a variable that exists only as
     * an eval or parameter yields null here but not from getVariable.
     */
    @Override
    public VVDGNode getLeafVariable(PlanVariable variable) {
        VVDGNode[] node = this.getLeafVariables();
        for (int i = 0; i < node.length; i++) {
            PlanVariable var = node[i].getPlanVariable();
            if (var.equals(variable)) {
                return node[i];
            }
        }
        return null;
    }

    /**
     * Block-scoped form of the identity filter; with a null aqgLeaf it gives the same nodes as
     * getOrphelinVar.
     */
    @Override
    public VVDGNode[] getLeafVariables(BlockExpression be, CQGNode aqgLeaf) {
        List<VVDGNode> vNodes = vInBE.get(be);
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        if (vNodes != null) {
            for (int i = 0; i < vNodes.size(); i++) {
                VVDGNode vNode = vNodes.get(i);
                if (vNode.getAQGLeaf() == aqgLeaf) {
                    result.add(vNode);
                }
            }
            return result.toArray(new VVDGNode[result.size()]);
        }

        return new VVDGNode[0];
    }

    /**
     * Outputs come back in creation order, since createWVDGNode appends them, and they are not
     * grouped by block.
     */
    @Override
    public WVDGNode[] getWVariables() {
        return wList.toArray(new WVDGNode[wList.size()]);
    }

    @Override
    public PVDGNode[] getPVariables() {
        return pList.toArray(new PVDGNode[pList.size()]);
    }

    /**
     * Same content as getVDGLeaves(); both read the leaf map in AQG block order.
     */
    @Override
    public VVDGNode[] getLeafVariables() {
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        BlockExpression[] be = aqg.getBlockExpressions();
        for (int i = 0; i < be.length; i++) {
            if (vInBE.get(be[i]) != null) {
                result.addAll(vInBE.get(be[i]));
            }
        }
        return result.toArray(new VVDGNode[result.size()]);
    }

    @Override
    public LOFVDGNode[] getLof(BlockExtension loj) {
        List<LOFVDGNode> result = lofInLOJ.get(loj);
        if (result != null) {
            return result.toArray(new LOFVDGNode[result.size()]);
        }
        return new LOFVDGNode[0];
    }

    /**
     * Joins the extension-scoped lists in the order of aqg.getBlockExtensions(); LOF nodes under
     * an extension not listed there are skipped.
     */
    @Override
    public LOFVDGNode[] getLof() {
        List<LOFVDGNode> result = new ArrayList<LOFVDGNode>();
        BlockExtension[] loj = aqg.getBlockExtensions();
        for (int i = 0; i < loj.length; i++) {
            if (lofInLOJ.get(loj[i]) != null) {
                result.addAll(lofInLOJ.get(loj[i]));
            }
        }
        return result.toArray(new LOFVDGNode[result.size()]);
    }

    @Override
    public LOEVDGNode[] getLoe(BlockExtension loj) {
        List<LOEVDGNode> result = loeInLOJ.get(loj);
        if (result != null) {
            return result.toArray(new LOEVDGNode[result.size()]);
        }
        return new LOEVDGNode[0];
    }

    /**
     * Same gathering as getLof(), for left outer eval nodes.
     */
    @Override
    public LOEVDGNode[] getLoe() {
        List<LOEVDGNode> result = new ArrayList<LOEVDGNode>();
        BlockExtension[] loj = aqg.getBlockExtensions();
        for (int i = 0; i < loj.length; i++) {
            if (loeInLOJ.get(loj[i]) != null) {
                result.addAll(loeInLOJ.get(loj[i]));
            }
        }
        return result.toArray(new LOEVDGNode[result.size()]);
    }

    /**
     * Only a filter in the shared block qualifies: blocks are compared by reference, and a null
     * block for v1 gives null. The filter must be a simple variable equality with exactly two
     * incoming links whose sources are v1 and v2 in either order. Example: for a filter A = B with
     * links from A and B, getEquiF(B, A) returns it, but if A and B sit in different blocks the
     * result is null.
     */
    @Override
    public FVDGNode getEquiF(VariableVDGNode v1, VariableVDGNode v2) {
        BlockExpression b1 = v1.getBlockExpression();
        BlockExpression b2 = v2.getBlockExpression();
        if (b1 == null) {
            return null;
        }
        // They mean same block
        if (b1 == b2) {
            for (FVDGNode filter : this.getFiltersAsList(b1)) {
                // The filter should look like Var1 = Var2
                if (filter.isSimpleVariableEquality()) {
                    VDGLink[] links = filter.getIncomingLinks();
                    if (links.length == 2) {
                        VDGNode in1 = links[0].getSource();
                        VDGNode in2 = links[1].getSource();
                        if ((v1 == in1 || v1 == in2) && (v2 == in1 || v2 == in2)) {
                            return filter;
                        }
                    }
                }
            }
            return null;
        }

        return null;

    }

    /**
     * Searches every LOF of the graph, where getEquiF is block-scoped, and is directional: varP
     * must be the preserved input and varN the nullable one. A source that is an LOE node is first
     * replaced by the variable feeding it, so the match is made on the underlying variables.
     * Example: a LOF with preserved A and nullable LOE over B matches getEquiLOF(A, B) but not
     * getEquiLOF(B, A).
     */
    @Override
    public LOFVDGNode getEquiLOF(VariableVDGNode varP, VariableVDGNode varN) throws LeSelectException {
        for (LOFVDGNode lof : this.getLof()) {
            // The filter should look like Var1 = Var2
            if (lof.isSimpleVariableEquality()) {
                VDGLink[] links = lof.getIncomingLinks();
                if (links.length == 2) {
                    VariableVDGNode left = this.getOnePreserved(lof);
                    VariableVDGNode right = this.getOneNullable(lof);
                    if (left.getType() == VDGNodeTypes.LOE) {
                        left = ((LOEVDGNode) left).getIncomingVariableVDGNode();
                    }
                    if (right.getType() == VDGNodeTypes.LOE) {
                        right = ((LOEVDGNode) right).getIncomingVariableVDGNode();
                    }
                    if ((left == varP && right == varN)) {
                        return lof;
                    }

                }
            }
        }

        return null;
    }

    /**
     * Builds an equality Disjunction for the two plan variables, files it as a non-binding filter
     * in the shared block, and links both variables to it with D links registered on both ends.
     * Returns null when the blocks differ by reference or the left block is null; the plan tree is
     * taken from the left variable.
     */
    @Override
    public FVDGNode createEquivFilter(VariableVDGNode left, VariableVDGNode right) throws LeSelectException {
        BlockExpression b1 = left.getBlockExpression();
        BlockExpression b2 = right.getBlockExpression();
        if (b1 == null) {
            return null;
        }
        // They mean same block
        if (b1 == b2) {
            PlanTree planTree = left.getPlanVariable().getPlanTree();
            Disjunction newDisj = createFilter(planTree, left.getPlanVariable(), right.getPlanVariable());
            FVDGNode filter = createFVDGNode(newDisj, b1, false);
            VDGLink link1 = new VDGLinkImpl(left, filter, VDGLinkTypes.D);
            left.addOutgoing(link1);
            filter.addIncoming(link1);

            VDGLink link2 = new VDGLinkImpl(right, filter, VDGLinkTypes.D);
            right.addOutgoing(link2);
            filter.addIncoming(link2);

            return filter;
        }

        return null;

    }

    /**
     * Each side is a VARIABLE node wrapping a FakeVariable of the plan variable and typed from it,
     * and the EQUAL node over them is typed BOOLEAN and wrapped as a where expression. The term
     * gets the left and right variables as separate one-element input lists, and the returned
     * disjunction holds only that term.
     */
    private static Disjunction createFilter(PlanTree planTree, PlanVariable leftVar, PlanVariable rightVar)
            throws LeSelectException {

        List leftInputVariables = new ArrayList();
        List rightInputVariables = new ArrayList();

        // Create the left expression
        FakeVariable fvL = new FakeVariable(0, leftVar);
        Node leftExpression = new Node(fvL, Node.VARIABLE);
        leftExpression.setResultType(fvL.getType());
        leftInputVariables.add(leftVar);

        // Create the right expression
        FakeVariable fvR = new FakeVariable(0, rightVar);
        Node rightExpression = new Node(fvR, Node.VARIABLE);
        rightExpression.setResultType(fvR.getType());
        rightInputVariables.add(rightVar);

        // Equality predicate between both expressions
        Node whereNode = new Node(Node.EQUAL, leftExpression, rightExpression);
        whereNode.setResultType(WrapperTypes.BOOLEAN);
        WhereExpressionNode whereExpressionNode = new WhereExpressionNode(whereNode);

        Term newTerm = planTree.createTerm(whereExpressionNode, leftInputVariables, rightInputVariables);

        List terms = new ArrayList();
        terms.add(newTerm);
        Disjunction newDisj = planTree.createDisjunction(terms);

        return newDisj;

    }

    /**
     * Each outgoing link of oldN gets newN as its source and is added to newN's outgoing list, so
     * the consumers of oldN now read from newN. Only a leaf (type V) is also unregistered and cut
     * from its sources' outgoing lists; an eval or parameter node being replaced keeps its list
     * entry.
     */
    public void replaceVariable(VDGNode oldN, VDGNode newN) {
        VDGLink[] linksOut = oldN.getOutgoingLinks();
        for (int i = 0; i < linksOut.length; i++) {
            // Modify source
            linksOut[i].setSource(newN);
            // Modify the out going list
            newN.addOutgoing(linksOut[i]);
        }
        if (oldN.getType() == VDGNodeTypes.V) {
            // Remove the component
            removeVDGNode(oldN);

            // Remove the in going links;
            VDGLink[] linksIn = oldN.getIncomingLinks();
            for (VDGLink link : linksIn) {
                link.getSource().removeOutgoing(link);
            }
        }

    }

    /**
     * Gathers the sources of N links over every LOF of the extension; a variable feeding several
     * LOFs appears once per LOF, since duplicates are not removed.
     */
    @Override
    public VDGNode[] getNullableNodes(BlockExtension loj) {
        List<VDGNode> result = new ArrayList<VDGNode>();
        LOFVDGNode[] lofs = this.getLof(loj);
        for (int i = 0; i < lofs.length; i++) {
            VDGLink[] links = lofs[i].getIncomingLinks();
            for (int j = 0; j < links.length; j++) {
                // Link type 2: nullable
                if (links[j].getType() == VDGLinkTypes.N) {
                    result.add(links[j].getSource());
                }
            }
        }
        return result.toArray(new VDGNode[result.size()]);
    }

    /**
     * Mirror of getNullableNodes that collects the sources of P links.
     */
    @Override
    public VDGNode[] getPreservedNodes(BlockExtension loj) {
        List<VDGNode> result = new ArrayList<VDGNode>();
        LOFVDGNode[] lofs = this.getLof(loj);

        for (int i = 0; i < lofs.length; i++) {
            VDGLink[] links = lofs[i].getIncomingLinks();
            for (int j = 0; j < links.length; j++) {
                // Link type 1: preserved
                if (links[j].getType() == VDGLinkTypes.P) {
                    result.add(links[j].getSource());
                }
            }
        }
        return result.toArray(new VDGNode[result.size()]);
    }

    /**
     * Returns the same join as getVDGLeaves(), as a fresh list.
     */
    @Override
    public List<VVDGNode> getVDGLeavesAsList() {
        List<VVDGNode> result = new ArrayList<VVDGNode>();
        BlockExpression[] be = aqg.getBlockExpressions();
        for (int i = 0; i < be.length; i++) {
            if (vInBE.get(be[i]) != null) {
                result.addAll(vInBE.get(be[i]));
            }
        }
        return result;
    }

    @Override
    public List<EVDGNode> getEvalAsList() {
        List<EVDGNode> result = new ArrayList<EVDGNode>();
        BlockExpression[] be = aqg.getBlockExpressions();
        for (int i = 0; i < be.length; i++) {
            if (eInBE.get(be[i]) != null) {
                result.addAll(eInBE.get(be[i]));
            }
        }
        return result;
    }

    @Override
    public List<FVDGNode> getFiltersAsList() {
        List<FVDGNode> result = new ArrayList<FVDGNode>();
        BlockExpression[] be = aqg.getBlockExpressions();
        for (int i = 0; i < be.length; i++) {
            if (fInBE.get(be[i]) != null) {
                result.addAll(fInBE.get(be[i]));
            }
        }
        return result;
    }

    /**
     * Walks getAllNodes, so marks are cleared only on nodes registered under the AQG's blocks and
     * extensions or in the output and parameter lists.
     */
    @Override
    public void removeMarks(VDGMarkType type) {
        for (VDGNode node : getAllNodes()) {
            node.removeMark(type);
        }
    }

    @Override
    public void removeAllMarks() {
        for (VDGNode node : getAllNodes()) {
            node.removeAllMarks();
        }
    }

    /**
     * Keeps the nodes whose getMark for the type is non-null, in getAllNodes order.
     */
    @Override
    public List<VDGNode> getAllNodes(VDGMarkType markType) {
        List<VDGNode> result = new ArrayList<VDGNode>();

        for (VDGNode node : this.getAllNodes()) {
            if (node.getMark(markType) != null) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * The cast requires the AQG given to the constructor to be an AQGImpl; any other
     * implementation makes this throw ClassCastException.
     */
    public AQGImpl getAQG() {
        return (AQGImpl) aqg;
    }

    /**
     * Collects in a fixed order: evals, leaves, filters, lofs, loes, outputs, parameters.
     * Block-scoped kinds come only from the blocks and extensions the AQG reports, and a node
     * registered twice appears twice.
     */
    @Override
    public List<VDGNode> getAllNodes() {
        List<VDGNode> result = new ArrayList<VDGNode>();

        // Add evals
        VDGNode[] evals = this.getEval();
        for (VDGNode eval : evals) {
            result.add(eval);
        }

        // Add attributes
        VDGNode[] leaves = this.getVDGLeaves();
        for (VDGNode leaf : leaves) {
            result.add(leaf);
        }

        // Add filters
        VDGNode[] filters = this.getFilters();
        for (VDGNode filter : filters) {
            result.add(filter);
        }

        // Add lofs
        VDGNode[] lofs = this.getLof();
        for (VDGNode lof : lofs) {
            result.add(lof);
        }

        // Add loes
        VDGNode[] loes = this.getLoe();
        for (VDGNode loe : loes) {
            result.add(loe);
        }

        WVDGNode[] ws = this.getWVariables();
        for (int i = 0; i < ws.length; i++) {
            VDGNode w = ws[i];
            result.add(w);
        }

        PVDGNode[] ps = this.getPVariables();
        for (int i = 0; i < ps.length; i++) {
            VDGNode p = ps[i];
            result.add(p);
        }
        return result;

    }

    /**
     * Feeds every filter of the graph to updateEquivalenceManager, and only simple variable
     * equalities create equivalences; for example, filters A = B and B = C give the manager the
     * pairs (A, B) and (B, C).
     */
    @Override
    public EquivalenceManager<VariableVDGNode> buildEquivalenceManager() {
        EquivalenceManager<VariableVDGNode> equivManager = new EquivalenceManager<VariableVDGNode>();
        for (FVDGNode filter : getFilters()) {
            updateEquivalenceManager(equivManager, filter);
        }
        return equivManager;
    }

    /**
     * Returns true only when the filter is a simple variable equality with exactly two incoming
     * links, whose sources are cast to VariableVDGNode and recorded as equivalent. Any other
     * filter leaves the manager unchanged and returns false.
     */
    public boolean updateEquivalenceManager(EquivalenceManager<VariableVDGNode> equivManager, FVDGNode filter) {
        // The filter must like
        // attribute1 = attribute2
        if (filter.isSimpleVariableEquality()) {
            VDGLink[] links = filter.getIncomingLinks();

            if (links.length != 2) {// Must not happen
                return false;
            }
            VDGNode lvar = links[0].getSource();
            VDGNode rvar = links[1].getSource();
            equivManager.setEquivalence((VariableVDGNode) lvar, (VariableVDGNode) rvar);
            return true;
        }
        return false;

    }

    /**
     * Moves a VDG node from this VDG into another VDG, attaching it to a new block.
     * 
     * @param vdgNode
     * @param newVDG
     * @param newBlock
     */
    public void moveVDGNodes(VDGNode vdgNode, VDGImpl newVDG, AQGBlock newBlock) {
        // Takes the node out of this graph's list for its current block, rebinds it to newBlock,
        // then registers it in newVDG under that block; its links stay as they are. The node must
        // be listed here under its current block, because the list is fetched and used without a
        // null check. W and P nodes carry no block, so newBlock is ignored for them.
        AQGBlock oldBlock;
        switch (vdgNode.getType()) {
        case VDGNodeTypes.V:
            oldBlock = ((VVDGNode) vdgNode).getBlockExpression();
            vInBE.get(oldBlock).remove((VVDGNode) vdgNode);
            ((VVDGNode) vdgNode).setBlockExpression((BlockExpression) newBlock);
            newVDG.addVDGNode(vdgNode);
            break;
        case VDGNodeTypes.W:
            wList.remove((WVDGNode) vdgNode);
            newVDG.addVDGNode(vdgNode);
            break;
        case VDGNodeTypes.E:
            oldBlock = ((EVDGNode) vdgNode).getBlockExpression();
            eInBE.get(oldBlock).remove((EVDGNode) vdgNode);
            ((EVDGNode) vdgNode).setBlockExpression((BlockExpression) newBlock);
            newVDG.addVDGNode(vdgNode);
            break;
        case VDGNodeTypes.F:
            oldBlock = ((FVDGNode) vdgNode).getBlockExpression();
            fInBE.get(oldBlock).remove((FVDGNode) vdgNode);
            ((FVDGNode) vdgNode).setBlockExpression((BlockExpression) newBlock);
            newVDG.addVDGNode(vdgNode);
            break;
        case VDGNodeTypes.LOF:
            oldBlock = ((LOFVDGNode) vdgNode).getBlockExtension();
            lofInLOJ.get(oldBlock).remove((LOFVDGNode) vdgNode);
            ((LOFVDGNode) vdgNode).setBlockExtension((BlockExtension) newBlock);
            newVDG.addVDGNode(vdgNode);
            break;
        case VDGNodeTypes.LOE:
            oldBlock = ((LOEVDGNode) vdgNode).getBlockExtension();
            loeInLOJ.get(oldBlock).remove((LOEVDGNode) vdgNode);
            ((LOEVDGNode) vdgNode).setBlockExtension((BlockExtension) newBlock);
            newVDG.addVDGNode(vdgNode);
            break;
        case VDGNodeTypes.P:
            pList.remove((PVDGNode) vdgNode);
            newVDG.addVDGNode(vdgNode);
            break;
        }

    }

    /**
     * Hands the whole leaf, filter and eval lists of be to newVDG under the same key. If newVDG
     * has no list for be, this graph's list object itself is put there; otherwise its nodes are
     * appended. Nodes keep their block because the key is unchanged, and LOF, LOE, output and
     * parameter nodes are not moved. newVDG must be a VDGImpl because its maps are read directly.
     */
    @Override
    public void moveVDGNodes(VDG newVDG, BlockExpression be) {
        VDGImpl vdg = (VDGImpl) newVDG;
        // --------------- V Variables
        List<VVDGNode> v1List = vInBE.remove(be);
        List<VVDGNode> v2List = vdg.vInBE.get(be);
        if (v2List == null) {
            vdg.vInBE.put(be, v1List);
        } else if (v1List != null) {
            v2List.addAll(v1List);
        }
        // --------------- Filters
        List<FVDGNode> f1List = fInBE.remove(be);
        List<FVDGNode> f2List = vdg.fInBE.get(be);
        if (f2List == null) {
            vdg.fInBE.put(be, f1List);
        } else if (f1List != null) {
            f2List.addAll(f1List);
        }

        // --------------- Eval
        List<EVDGNode> e1List = eInBE.remove(be);
        List<EVDGNode> e2List = vdg.eInBE.get(be);
        if (e2List == null) {
            vdg.eInBE.put(be, e1List);
        } else if (e1List != null) {
            e2List.addAll(e1List);
        }
    }

    /**
     * Works like the single-block form, but files the lists under dest and then sets dest as the
     * block of every node in the resulting list, including nodes already there. Example: if source
     * S has leaves a and b and newVDG's dest D has c, then afterwards D lists c, a, b, all with
     * block D, and this graph has no entry for S.
     */
    @Override
    public void moveVDGNodes(VDG newVDG, BlockExpression source, BlockExpression dest) {
        VDGImpl vdg = (VDGImpl) newVDG;
        // --------------- V Variables
        List<VVDGNode> v1List = vInBE.remove(source);
        List<VVDGNode> v2List = vdg.vInBE.get(dest);
        if (v2List == null) {
            vdg.vInBE.put(dest, v1List);
            // Pointing the target variable at the moved list lets the loop below re-block its
            // nodes in both branches.
            v2List = v1List;
        } else if (v1List != null) {
            v2List.addAll(v1List);
        }
        if (v2List != null) {
            for (VVDGNode var : v2List) {
                var.setBlockExpression(dest);
            }
        }

        // --------------- Filters
        List<FVDGNode> f1List = fInBE.remove(source);
        List<FVDGNode> f2List = vdg.fInBE.get(dest);
        if (f2List == null) {
            vdg.fInBE.put(dest, f1List);
            f2List = f1List;
        } else if (f1List != null) {
            f2List.addAll(f1List);
        }
        if (f2List != null) {
            for (FVDGNode var : f2List) {
                var.setBlockExpression(dest);
            }
        }

        // --------------- Eval
        List<EVDGNode> e1List = eInBE.remove(source);
        List<EVDGNode> e2List = vdg.eInBE.get(dest);
        if (e2List == null) {
            vdg.eInBE.put(dest, e1List);
            e2List = e1List;
        } else if (e1List != null) {
            e2List.addAll(e1List);
        }
        if (e2List != null) {
            for (EVDGNode var : e2List) {
                var.setBlockExpression(dest);
            }
        }

    }

    /**
     * Extension counterpart: moves the LOF and LOE lists of be into newVDG under the same key,
     * appending when the target already has a list.
     */
    @Override
    public void moveVDGNodes(VDG newVDG, BlockExtension be) {
        VDGImpl vdg = (VDGImpl) newVDG;
        // --------------- Left outer filters
        List<LOFVDGNode> f1List = lofInLOJ.remove(be);
        List<LOFVDGNode> f2List = vdg.lofInLOJ.get(be);
        if (f2List == null) {
            vdg.lofInLOJ.put(be, f1List);
        } else if (f1List != null) {
            f2List.addAll(f1List);
        }
        // --------------- Left outer evals
        List<LOEVDGNode> e1List = loeInLOJ.remove(be);
        List<LOEVDGNode> e2List = vdg.loeInLOJ.get(be);
        if (e2List == null) {
            vdg.loeInLOJ.put(be, e1List);
        } else if (e1List != null) {
            e2List.addAll(e1List);
        }
    }

    /**
     * Returns the source of the first N link in incoming order, or null if the LOF has no nullable
     * input; the cast requires that source to be a variable node.
     */
    @Override
    public VariableVDGNode getOneNullable(LOFVDGNode lof) {
        // Get the nullable
        VDGLink[] inLinks = lof.getIncomingLinks();
        for (VDGLink inLink : inLinks) {
            if (inLink.getType() == VDGLinkTypes.N) {
                return (VariableVDGNode) inLink.getSource();
            }
        }
        return null;
    }

    /**
     * Returns all N-link sources in incoming order, in a fresh list that is empty when there are
     * none.
     */
    @Override
    public List<VariableVDGNode> getNullable(LOFVDGNode lof) {
        List<VariableVDGNode> result = new ArrayList<VariableVDGNode>();
        // Get the nullable
        VDGLink[] inLinks = lof.getIncomingLinks();
        for (VDGLink inLink : inLinks) {
            if (inLink.getType() == VDGLinkTypes.N) {
                result.add((VariableVDGNode) inLink.getSource());
            }
        }
        return result;
    }

    /**
     * Returns the source of the first P link, or null; getEquiLOF uses this to pick the preserved
     * side.
     */
    @Override
    public VariableVDGNode getOnePreserved(LOFVDGNode lof) {
        // Get the preserved
        VDGLink[] inLinks = lof.getIncomingLinks();
        for (VDGLink inLink : inLinks) {
            if (inLink.getType() == VDGLinkTypes.P) {
                return (VariableVDGNode) inLink.getSource();
            }
        }
        return null;
    }

    @Override
    public List<VariableVDGNode> getPreserved(LOFVDGNode lof) {
        List<VariableVDGNode> result = new ArrayList<VariableVDGNode>();
        // Get the preserved
        VDGLink[] inLinks = lof.getIncomingLinks();
        for (VDGLink inLink : inLinks) {
            if (inLink.getType() == VDGLinkTypes.P) {
                result.add((VariableVDGNode) inLink.getSource());
            }
        }
        return result;
    }

    /**
     * Same content as getPreserved(lof), returned as an array.
     */
    @Override
    public VariableVDGNode[] getPreservedNodes(LOFVDGNode lof) {
        List<VariableVDGNode> result = new ArrayList<VariableVDGNode>();
        VDGLink[] inLinks = lof.getIncomingLinks();
        for (VDGLink inLink : inLinks) {
            if (inLink.getType() == VDGLinkTypes.P) {
                result.add((VariableVDGNode) inLink.getSource());
            }
        }
        return result.toArray(new VariableVDGNode[result.size()]);
    }

    /**
     * Same content as getNullable(lof), returned as an array.
     */
    @Override
    public VariableVDGNode[] getNullableNodes(LOFVDGNode lof) {
        List<VariableVDGNode> result = new ArrayList<VariableVDGNode>();
        VDGLink[] inLinks = lof.getIncomingLinks();
        for (VDGLink inLink : inLinks) {
            if (inLink.getType() == VDGLinkTypes.N) {
                result.add((VariableVDGNode) inLink.getSource());
            }
        }
        return result.toArray(new VariableVDGNode[result.size()]);
    }

    /**
     * Block-scoped kinds report their own block or extension, and outputs and parameters report
     * the AQG root block; an unknown type gives null.
     */
    public AQGBlock getBlock(VDGNode vdgNode) {
        switch (vdgNode.getType()) {
        case VDGNodeTypes.V:
            return ((VVDGNode) vdgNode).getBlockExpression();
        case VDGNodeTypes.E:
            return ((EVDGNode) vdgNode).getBlockExpression();
        case VDGNodeTypes.F:
            return ((FVDGNode) vdgNode).getBlockExpression();
        case VDGNodeTypes.LOF:
            return ((LOFVDGNode) vdgNode).getBlockExtension();
        case VDGNodeTypes.LOE:
            return ((LOEVDGNode) vdgNode).getBlockExtension();
        case VDGNodeTypes.W:
            return aqg.getRootBlock();
        case VDGNodeTypes.P:
            return aqg.getRootBlock();
        }
        return null;
    }

    /**
     * True when no LOF of the extension is null-rejecting, including when the extension has no LOF
     * at all.
     */
    @Override
    public boolean isNullAccepting(BlockExtension loj) {
        for (LOFVDGNode lof : this.getLof(loj)) {
            if (lof.isNullRejecting()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the plan variable with the graph-wide getVariable, collects the LOE nodes its
     * outgoing links lead to, and returns the one from the earliest link, or null when there is
     * none. The variable must have a node, since the lookup result is used without a null check.
     */
    @Override
    public LOEVDGNode getLoe(PlanVariable planVar) {
        VariableVDGNode vdgVar = getVariable(planVar);
        VDGLink[] outLinks = vdgVar.getOutgoingLinks();
        List<LOEVDGNode> loes = new ArrayList<LOEVDGNode>(outLinks.length);
        for (VDGLink link : outLinks) {
            VDGNode dest = link.getDestination();
            if (dest.getType() == VDGNodeTypes.LOE) {
                loes.add((LOEVDGNode) dest);
            }
        }
        if (loes.size() == 1) {
            return loes.get(0);
        } else if (loes.size() == 0) {
            return null;
        } else {
            return loes.get(0);
        }

    }

    /**
     * Keeps the evals with at most one incoming link, so an eval with a single input and one with
     * none both qualify; for example, an eval with links from A and B is left out.
     */
    @Override
    public List<EVDGNode> getSimpleEvals(BlockExpression be) {
        List<EVDGNode> singleVariableEvals = new ArrayList<EVDGNode>();
        List<EVDGNode> allEvals = getEvalsAsList(be);
        for (EVDGNode eval : allEvals) {
            if (eval.getIncomingLinks().length <= 1) {
                singleVariableEvals.add(eval);
            }
        }
        return singleVariableEvals;

    }

    /**
     * Keeps the block's filters for which isConstantBindingRelation() is true, in the order they
     * were added.
     */
    @Override
    public List<FVDGNode> getConstantBindingFilters(BlockExpression be) {
        List<FVDGNode> bindingFilters = new ArrayList<FVDGNode>();
        List<FVDGNode> filters = getFiltersAsList(be);
        for (FVDGNode filter : filters) {
            if (filter.isConstantBindingRelation()) {
                bindingFilters.add(filter);
            }
        }
        return bindingFilters;
    }

    /**
     * Unlike getEquiF and the equivalence manager, this asks the filter's Disjunction, not the
     * node, whether it is a simple variable equality, and it does not check the link count.
     */
    @Override
    public List<FVDGNode> getSimpleEqualityFilters(BlockExpression be) {
        List<FVDGNode> bindingFilters = new ArrayList<FVDGNode>();
        List<FVDGNode> filters = getFiltersAsList(be);
        for (FVDGNode filter : filters) {
            if (filter.getDisjunction().isSimpleVariableEquality()) {
                bindingFilters.add(filter);
            }
        }
        return bindingFilters;
    }

    /**
     * Walks backwards breadth-first over incoming links from vdgNode, collecting V sources and
     * queueing any other source to expand further; V leaves are not expanded. No visited set is
     * kept, so a leaf reached by two paths is listed twice. Example: if output W reads eval E with
     * leaf inputs A and B, starting at W gives [A, B], while starting at A gives an empty list
     * unless A has incoming links.
     */
    @Override
    public List<VVDGNode> getLeafVVDGVars(VDGNode vdgNode) {
        ArrayList<VDGNode> toVisit = new ArrayList<VDGNode>();
        List<VVDGNode> leaves = new ArrayList<VVDGNode>();
        toVisit.add(vdgNode);
        while (toVisit.size() > 0) {
            // remove(0) takes from the head, making the queue first-in first-out so nodes are
            // expanded level by level.
            VDGLink[] inLinks = toVisit.remove(0).getIncomingLinks();
            for (VDGLink inLink : inLinks) {
                VDGNode source = inLink.getSource();
                if (source.getType() == VDGNodeTypes.V) {
                    leaves.add((VVDGNode) source);
                } else {
                    toVisit.add(source);
                }
            }
        }
        return leaves;
    }
}
