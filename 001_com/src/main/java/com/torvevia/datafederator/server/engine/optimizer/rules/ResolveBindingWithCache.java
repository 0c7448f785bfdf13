/*
 * Rewrites a non-local subtree whose localization differs from its parent's, and which contains an
 * entity solved by a cache node, into a bind join. activate walks down through pipe nodes to the
 * scan and reads its cache variables, solved variables and restricted variables. It builds the
 * distinct cache values as a group-by over a cache reference node. Each restricted column is then
 * resolved from the cache or from constants and turned into a bind join variable. The left side is
 * the cache distinct joined with nested loops to any constant plans. The right side is a bind
 * query over a clone of the subtree.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.BindQueryNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanBindJoinVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ResolveBindingWithCache implements InferencePlanRule {

    public PlanNode[] activate(
        PlanNode aPlanNode,
        InferenceCookie aCookie,
        InferenceEngine inferenceEngine,
        InferenceStrategy inferenceStrategy)
        throws LeSelectException {

        PlanTree planTree = aPlanNode.getPlanTree();

        // 1. find the scan Node in the tree
        PlanNode currentNode = aPlanNode;
        // The walk follows only the first subnode of each pipe node.
        while (currentNode instanceof PipeNode) {
            currentNode = currentNode.getSubnodes()[0];
        }
        // This catches only a missing subnode. Any other non-pipe node fails the ScanAccessNode
        // cast that follows with a ClassCastException.
        if (currentNode == null) {
            return null;
        }
        // The scan is changed in place, and the clone taken further down copies it in that changed
        // state.
        ScanAccessNode scanNode = (ScanAccessNode) currentNode;

        // leftKeys and rightKeys run in parallel: the cache variable at index i solves the
        // restricted variable at index i.
        List leftKeys = scanNode.getCacheNodeVariables();
        List rightKeys = scanNode.getResolvedVariablesWithCache();
        QueryTable qTable = scanNode.getTable();
        List restrictionVariables = scanNode.getRestrictedVariables();
        Integer id = scanNode.getCacheNode().getId();
        Map refVarMap = new HashMap();
        List refVars = new ArrayList();
        Iterator it = leftKeys.iterator();
        while (it.hasNext()) {
            PlanVariable cacheVar = (PlanVariable) it.next();
            PlanCacheReferenceVariable refVar = planTree.createCacheReferenceVariable(cacheVar);
            refVarMap.put(cacheVar, refVar);
            refVars.add(refVar);
        }
        CacheReferenceNodeImpl cacheNode = new CacheReferenceNodeImpl(planTree.getCacheNode(id), refVars);
        scanNode.getBindingPattern();
        Vector aggVar = new Vector();
        Vector theGroupByVariables = new Vector();
        theGroupByVariables.addAll(refVars);
        PlanNode distinctNode = planTree.createGroupByAggregateNode(aggVar, theGroupByVariables);
        distinctNode.setIthSubnode(cacheNode, 0);

        // Every column of the table is visited in column order. Only columns whose plan variable
        // is restricted become bound columns, so the bind query's keys follow column order.
        int columnCount = qTable.getTableMetaData().getColumnCount();

        List boundColumns = new ArrayList();
        List solColumns = new ArrayList();
        List bjVars = new ArrayList();
        List cstResolutions = new ArrayList();

        // 2. For each column
        for (int i = 0; i < columnCount; i++) {
            PlanVariable boundVar = scanNode.getPlanVariable(i);

            // If the column is a constrained variable
            if (restrictionVariables.contains(boundVar)) {
                PlanVariable resolutionVar;

                // The variable is not solved by the cache
                int indexOfRightKey = rightKeys.indexOf(boundVar);
                // A hit gives the position of the matching cache variable in leftKeys; a miss
                // falls back to constant solutions.
                if (indexOfRightKey == -1) {
                    // 1. search if it is resolved by constant
                    List solutions = scanNode.getSolutionWithConstants(boundVar);
                    PlanNode currentResolutionPlan = null;
                    // A restricted column solved neither by the cache nor by constants (an empty
                    // list) makes the whole rewrite fail with null, leaving the plan as it was.
                    if (solutions.isEmpty()) {
                        TraceLog.Error("Cannot solve variable " + boundVar.toSQLString() + " of the table "
                            + scanNode.getTable().getName());
                        return null;
                    }
                    // Several constants are combined into a union of evaluations bound through its
                    // first output variable. A single constant binds directly, with an artificial
                    // evaluation node producing it. For example, {1, 2} yields a union and {1}
                    // yields the constant.
                    if (solutions.size() > 1) {
                        currentResolutionPlan = planTree.createUnionOfEvaluations(solutions);
                        resolutionVar = (PlanVariable) currentResolutionPlan.getOutputVariables().get(0);
                    }
                    else {
                        PlanEvalVariable cst = (PlanEvalVariable) solutions.get(0);
                        currentResolutionPlan = planTree.createArtificialEvaluationNode(cst);
                        resolutionVar = cst;
                    }
                    cstResolutions.add(currentResolutionPlan);
                }
                else {
                    // The cache variable is replaced by its reference variable, so the bind join
                    // reads from the cache reference node.
                    PlanVariable cacheVar = (PlanVariable) leftKeys.get(indexOfRightKey);
                    resolutionVar = (PlanVariable) refVarMap.get(cacheVar);
                }

                // boundColumns, solColumns and bjVars grow together, one entry per restricted
                // column, and stay index-aligned.
                boundColumns.add(boundVar);
                solColumns.add(resolutionVar);
                PlanBindJoinVariable bjVar = planTree.createBindJoinVariable(resolutionVar, boundVar);
                bjVars.add(bjVar);
            }
        }

        // Cleared only once the rewrite cannot fail, so the scan in the clone taken below no
        // longer looks solved by the cache and the rule does not refire; the right side carries
        // the cleared state.
        scanNode.setBindingSolvedWithCache(null, null, null);
        PlanNode rightSubnode = (PlanNode) aPlanNode.clone();
        rightSubnode.makeOrphan();

        // The bind query is keyed on the bound columns and wraps the clone.
        BindQueryNode bindNode =
            planTree.createBindQueryNode((PlanVariable[]) boundColumns.toArray(new PlanVariable[boundColumns.size()]));
        bindNode.setSubnode(rightSubnode);
        // The bind query takes the clone's localization, so it runs at the same site as the
        // rewritten subtree.
        Localization aL10n = rightSubnode.getLocalization();
        bindNode.setLocalization(aL10n);

        BindJoinNode bindJoin =
            planTree.createCommonBindJoinNode(
                (PlanBindJoinVariable[]) bjVars.toArray(new PlanBindJoinVariable[bjVars.size()]),
                false);

        // The left side is built the same way as for cached bind queries: the distinct alone, or
        // NLJ(NLJ(distinct, p1), p2) for two constant plans.
        if (cstResolutions.size() == 0) {
            bindJoin.setLeftSubnode(distinctNode);
        }
        else {
            PlanNode leftSubNode = planTree.createNLJoinNode();
            leftSubNode.setLeftSubnode(distinctNode);
            leftSubNode.setRightSubnode((PlanNode) cstResolutions.remove(0));
            while (cstResolutions.size() != 0) {
                PlanNode nlJoin = planTree.createNLJoinNode();
                nlJoin.setLeftSubnode(leftSubNode);
                nlJoin.setRightSubnode((PlanNode) cstResolutions.remove(0));
                leftSubNode = nlJoin;
            }
            bindJoin.setLeftSubnode(leftSubNode);
        }

        bindJoin.setRightSubnode(bindNode);
        return new PlanNode[] { bindJoin };
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
    	Localization locale = aPlanNode.getLocalization();
    	Localization parentLocale = aPlanNode.getParentLocalization();
        // The rule fires only where the localization is non-local and changes from the parent's,
        // and never on a bind query itself, which another rule handles.
        if (!locale.isLocal() && !locale.equals(parentLocale) && !(aPlanNode instanceof BindQueryNode)
            && Utils.containsEntitySolvedByCacheNode(aPlanNode)) {
            return new DefaultInferenceRuleCookie();
        }
        return null;
    }

    public String getName() {
        return "ResolveBindJoinWithCache";
    }

}
