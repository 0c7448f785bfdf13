/*
 * Finds join inputs whose rows cannot match under a filter's equality joins and value ranges. When
 * an optimizer parameter enables it, doesFilter accepts a filter that has at least one simple
 * variable equality and a nested-loop join reachable through projections, filters and evaluations;
 * the cookie carries those equalities. activate builds a transitive closure of the equalities,
 * flattens the join tree into its leaves while gathering every filter condition, and derives a
 * value range for each join key. An empty range empties the whole filter; otherwise, union
 * branches whose ranges miss the join's are replaced in place by empty nodes.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EmptyNode;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class EliminateJoinUselessUnionTerms implements InferencePlanRule {

    private static class EliminateJoinUselessUnionTermsCookie implements InferenceCookie {
        /**
         * Simple variable equalities from the filter, found by doesFilter and read back by
         * activate.
         */
        private List equiJoins;

        EliminateJoinUselessUnionTermsCookie(List equiJoins) {
            this.equiJoins = equiJoins;
        }

        public List getEquiJoins() {
            return this.equiJoins;
        }

    }

    public String getName() {
        return "EliminateJoinUselessUnionTerms";
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        aPlanNode.getLocalization();
        boolean isActive = aPlanNode.getPlanTree().getOptimizerParameters().getActivateUselessJoinEliminationRule();
        if (!isActive) {
            return null;
        }

        if (!(aPlanNode instanceof FilterNode)) {
            return null;
        }
        FilterNode filterNode = (FilterNode) aPlanNode;
        PlanNode subnode = filterNode.getSubnode();
        boolean hasOneNLJoin = false;
        // The descent stops at the first node that is not a projection, filter or evaluation, so a
        // join below any other kind of node is not found.
        while (subnode != null) {
            if (subnode instanceof NLJoinNode) {
                hasOneNLJoin = true;
                break;
            }
            if (subnode instanceof ProjectionNode || subnode instanceof FilterNode || subnode instanceof EvaluationNode) {
                subnode = ((PipeNode) subnode).getSubnode();
            } else {
                subnode = null;
            }
        }
        if (!hasOneNLJoin) {
            return null;
        }

        List equiJoins = new ArrayList();
        // Only disjunctions that are a plain equality between two variables feed the closure; the
        // other conditions are used later as range constraints.
        for (int i = 0; i < filterNode.countDisjunctions(); i++) {
            Disjunction disj = filterNode.getDisjunction(i);
            if (disj.isSimpleVariableEquality()) {
                equiJoins.add(disj);
            }
        }
        if (equiJoins.size() > 0) {
            return new EliminateJoinUselessUnionTermsCookie(equiJoins);
        }
        return null;

    }

    @SneakyThrows
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine,
            InferenceStrategy inferenceStrategy) throws LeSelectException {
        FilterNode filterNode = (FilterNode) aPlanNode;
        // All of the filter's disjunctions are collected here, and getRootJoinTree and
        // getUnderlyingNodes append the conditions of the filters below it.
        List disjunctions = new ArrayList();
        for (int i = 0; i < filterNode.countDisjunctions(); i++) {
            disjunctions.add(filterNode.getDisjunction(i));
        }

        EquiJoinsTransitiveClosure equiJoins = new EquiJoinsTransitiveClosure();
        equiJoins.addDisjunctions(((EliminateJoinUselessUnionTermsCookie) aCookie).getEquiJoins());

        List evaluations = new ArrayList();
        List bindJoins = new ArrayList();
        PlanTree planTree = aPlanNode.getPlanTree();
        List upperFilters = new ArrayList();
        PlanNode rootJoinTree = getRootJoinTree(filterNode.getSubnode(), evaluations, disjunctions, bindJoins, upperFilters);

        List leavesL = new ArrayList();
        getUnderlyingNodes(rootJoinTree, disjunctions, leavesL);
        // The leaves are the join inputs in left-to-right order, below any nested-loop joins,
        // projections and filters.
        PlanNode[] leaves = (PlanNode[]) leavesL.toArray(new PlanNode[leavesL.size()]);
        // If any join key has an empty combined range, no row can survive the join. The filter is
        // then replaced by an empty node over a clone marked applied and optimized, placed in the
        // parent's localization when there is a parent.
        if(hasEmptyJoin(leaves,equiJoins,disjunctions)){
            PlanNode parentNode = filterNode.getParent();
            FilterNode theClone = (FilterNode) filterNode.clone();
            theClone.markApplied(this);
            theClone.markOptimized();
            EmptyNode emptyNode = planTree.createEmptyNode();
            if (parentNode != null) {
                emptyNode.setLocalization(parentNode.getLocalization());
            }
            emptyNode.setSubnode(theClone);
            emptyNode.markOptimized();
            return new PlanNode[] { emptyNode };
        }
        boolean hasOneLeaveChanged = false;
        for (int i = 0; i < leaves.length; i++) {
            if (leaves[i] instanceof UnionNode) {
                boolean needSimplification = false;
                UnionNode unionNode = (UnionNode) leaves[i];
                // The keys are the union's output variables that the equality closure constrains;
                // each is a set variable with one member per union branch.
                List keys = equiJoins.getConstrainedVars(leaves[i].getOutputVariables());
                PlanNode[] subnodes = unionNode.getSubnodes();
                boolean[] emptySubnodes = new boolean[subnodes.length];
                for (int iS = 0; iS < subnodes.length; iS++) {
                    for (int ik = 0; ik < keys.size(); ik++) {
                        PlanSetVariable setVar = (PlanSetVariable) keys.get(ik);
                        // The member at index iS is taken as the branch's own variable, so the
                        // members and the subnodes must share one order.
                        PlanVariable subVar = setVar.getVariables()[iS];
                        List constraints = new ArrayList();
                        subnodes[iS].getUnderlyingConstraints(subVar, constraints);
                        Intervals check = computeIntervalsFromConj(constraints);
                        if (check != null) {
                            Intervals upperIntervals = equiJoins.getIntervals(setVar);
                            // A branch whose own range on a key comes out empty after intersecting
                            // it with the closure's range for that key cannot join. One such key
                            // is enough, so the remaining keys of that branch are skipped.
                            check.intersect(upperIntervals);
                            if (check.isEmpty()) {
                                emptySubnodes[iS] = true;
                                needSimplification = true;
                                break;
                            }
                        }
                    }
                }
                if (needSimplification) {
                    symplifyUnion((UnionNode) leaves[i], subnodes, emptySubnodes);
                    hasOneLeaveChanged = true;
                }
            }
        }
        // Changed unions are modified in place, so the same filter node is returned as the result;
        // it is marked applied in both cases.
        if (hasOneLeaveChanged) {
            filterNode.markApplied(this);
            return new PlanNode[] { filterNode };
        } else {
            filterNode.markApplied(this);
            return null;
        }

    }

    /**
     * Each branch flagged as empty is wrapped in an empty node in the union's localization, and
     * both are marked optimized. The other branches keep their index, so the union keeps its
     * number of branches.
     */
    private PlanNode symplifyUnion(UnionNode unionNode, PlanNode[] subnodes, boolean[] emptyNodes) throws LeSelectException {
        PlanNode[] newSubnodes = new PlanNode[subnodes.length];
        PlanTree planTree = unionNode.getPlanTree();
        for (int i = 0; i < subnodes.length; i++) {
            if (emptyNodes[i]) {
                EmptyNode emptyNode = planTree.createEmptyNode();
                emptyNode.setSubnode(subnodes[i]);
                emptyNode.setLocalization(unionNode.getLocalization());
                emptyNode.markOptimized();
                subnodes[i].markOptimized();
                newSubnodes[i] = emptyNode;
            } else {
                newSubnodes[i] = subnodes[i];
            }
        }
        unionNode.setSubnodes(newSubnodes);
        return unionNode;
    }

    /**
     * Every pair of leaves is checked; for three leaves the pairs are (0,1), (0,2) and (1,2). Keys
     * from all pairs are gathered once each, then the closure's combined range is computed for
     * each key, and any empty range ends the search with true.
     */
    private boolean hasEmptyJoin(PlanNode[] leaves, EquiJoinsTransitiveClosure equiJoins, List disjunctions)
            throws LeSelectException {
        List allKeyVariables = new ArrayList();
        for (int i = 0; i < leaves.length; i++) {
            for (int j = i + 1; j < leaves.length; j++) {
                List leftOutput = leaves[i].getOutputVariables();
                List rightOutput = leaves[j].getOutputVariables();
                List leftKeys = new ArrayList();
                List rightKeys = new ArrayList();
                equiJoins.extractAllJoinKeys(leftOutput, rightOutput, leftKeys, rightKeys);
                addKeyInfo(leaves[i], leftKeys, allKeyVariables, disjunctions, equiJoins);
                addKeyInfo(leaves[j], rightKeys, allKeyVariables, disjunctions, equiJoins);
            }
        }
        for (Iterator it = allKeyVariables.iterator(); it.hasNext();) {
            PlanVariable key = (PlanVariable) it.next();
            Intervals check = equiJoins.computeInterval(key);
            if (check != null && check.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A key seen before is skipped. For a new key, its single-variable conditions from the filters
     * and the constraints under the leaf are intersected, and the result, which may be null, is
     * registered with the closure.
     */
    private void addKeyInfo(PlanNode node, List keys, List allKeyVariables, List disjunctions, EquiJoinsTransitiveClosure equiJoins)
            throws LeSelectException {
        for (Iterator it = keys.iterator(); it.hasNext();) {
            PlanVariable key = (PlanVariable) it.next();
            if (allKeyVariables.contains(key)) {
                continue;
            }
            allKeyVariables.add(key);
            List constraints = equiJoins.extractSingleVariableDisjsOn(key, disjunctions);
            node.getUnderlyingConstraints(key, constraints);
            Intervals check = computeIntervalsFromConj(constraints);
            equiJoins.addVarInterval(key, check);
        }
    }

    /**
     * Walks down in three stages: filters and projections, collecting each filter and its
     * conditions; then evaluations and projections; then bind joins and projections, following the
     * first subnode. Inserting at index 0 leaves each list innermost first. A node of another kind
     * ends the current stage, so a filter below an evaluation is returned as the root.
     */
    private PlanNode getRootJoinTree(PlanNode aPlanNode, List evaluations, List disjunctions, List bindJoins, List intermediateFilters) {
        PlanNode node = aPlanNode;

        while (node instanceof FilterNode || node instanceof ProjectionNode) {
            if (node instanceof FilterNode) {
                intermediateFilters.add(0, node);
                FilterNode addFilter = (FilterNode) node;
                for (int i = 0; i < addFilter.countDisjunctions(); i++) {
                    disjunctions.add(addFilter.getDisjunction(i));
                }
            }
            node = ((PipeNode) node).getSubnode();
        }
        while (node instanceof EvaluationNode || node instanceof ProjectionNode) {
            if (node instanceof EvaluationNode) {
                evaluations.add(0, node);
            }
            node = ((PipeNode) node).getSubnode();
        }
        while (node instanceof BindJoinNode || node instanceof ProjectionNode) {
            if (node instanceof BindJoinNode) {
                bindJoins.add(0, node);
            }
            node = node.getSubnodes()[0];
        }
        return node;
    }

    /**
     * Recurses through filters, projections and nested-loop joins, adding each filter's
     * conditions, and records any other node as a leaf.
     */
    private void getUnderlyingNodes(PlanNode aPlanNode, List disjunctions, List result) {
        if (aPlanNode instanceof FilterNode) {
            FilterNode addFilter = (FilterNode) aPlanNode;
            for (int i = 0; i < addFilter.countDisjunctions(); i++) {
                disjunctions.add(addFilter.getDisjunction(i));
            }
        }
        if (aPlanNode instanceof FilterNode || aPlanNode instanceof ProjectionNode || aPlanNode instanceof NLJoinNode) {
            PlanNode[] subNodes = aPlanNode.getSubnodes();
            int start = 0;
            int end = subNodes.length;
            for (int i = start; i < end; i++) {
                getUnderlyingNodes(subNodes[i], disjunctions, result);
            }
        } else {
            result.add(aPlanNode);
        }

    }

    /**
     * Intersects the ranges of all disjunctions that yield one; null means none did. For example,
     * conditions giving values above 10 and values below 5 intersect to an empty range, and the
     * loop stops early.
     */
    private Intervals computeIntervalsFromConj(List disjs) {
        Intervals result = null;
        for (Iterator it = disjs.iterator(); it.hasNext();) {
            Disjunction disj = (Disjunction) it.next();
            Intervals dIntervals = disj.extractIntervals();
            if (dIntervals != null) {
                if (result == null) {
                    result = dIntervals;
                } else {
                    result.intersect(dIntervals);
                    if (result.isEmpty()) {
                        return result;
                    }
                }
            }
        }
        return result;
    }
}
