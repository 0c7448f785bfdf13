/*
 * Turns a bind query node that is solved by a cache node into a bind join. The left side yields
 * the distinct values of the cache variables, through a group-by over a cache reference node, and
 * is joined with nested loops to a plan for each constant solution. The right side is a clone of
 * the bind query with its cache binding cleared. Each key of the bind query becomes a bind join
 * variable, taken from a cache reference variable or from a constant solution. The rule returns
 * null when a constant solution list is null or when a key is solved by neither source.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.BindQueryNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanBindJoinVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ResolveBindQueryWithCache implements InferencePlanRule {

    public PlanNode[] activate(
        PlanNode aPlanNode,
        InferenceCookie aCookie,
        InferenceEngine inferenceEngine,
        InferenceStrategy inferenceStrategy)
        throws LeSelectException {
        PlanTree planTree = aPlanNode.getPlanTree();

        // All changes are made on this clone, so an early null return below leaves the original
        // node untouched. The clone becomes the bind join's right child.
        BindQueryNode bindQuery = (BindQueryNode) aPlanNode.clone();
        bindQuery.makeOrphan();

        // leftKeys and resByCache run in parallel: the cache variable at index i solves the bound
        // variable at index i, as the lookup further down assumes.
        List leftKeys = bindQuery.getCacheNodeVariables();
        List resByCache = bindQuery.getResolvedVariablesWithCache();

        Integer id = bindQuery.getCacheNode().getId();
        Map refVarMap = new HashMap();
        List refVars = new ArrayList();
        Iterator it = leftKeys.iterator();
        while (it.hasNext()) {
            PlanVariable cacheVar = (PlanVariable) it.next();
            // refVarMap lets the key loop find the reference variable for a cache variable;
            // refVars keeps the order used by the cache reference node and the group-by.
            PlanCacheReferenceVariable refVar = planTree.createCacheReferenceVariable(cacheVar);
            refVarMap.put(cacheVar, refVar);
            refVars.add(refVar);
        }

        // The cache details were read into locals above, so they can be cleared on the clone
        // before it goes under the bind join.
        bindQuery.setBindingSolvedWithCache(null, null, null);

        // Group by to do the distinct

        CacheReferenceNodeImpl cacheNode = new CacheReferenceNodeImpl(planTree.getCacheNode(id), refVars);

        Vector aggVar = new Vector();
        Vector theGroupByVariables = new Vector();
        theGroupByVariables.addAll(refVars);
        PlanNode distinctNode = planTree.createGroupByAggregateNode(aggVar, theGroupByVariables);
        // The cache reference node is the group-by's only input.
        distinctNode.setIthSubnode(cacheNode, 0);

        List resByCsts = bindQuery.getResolvedVariablesWithConstants();
        List solByCsts = new ArrayList();
        List bindKeys = new ArrayList();
        // Add the ResolvedVariables with constants
        if (resByCsts != null && resByCsts.size() > 0) {
            it = resByCsts.iterator();
            while (it.hasNext()) {
                PlanVariable solvedVar = (PlanVariable) it.next();
                List solutions = bindQuery.getSolutionWithConstants(solvedVar);
                PlanNode currentResolutionPlan = null;
                // A solved variable with no solution list aborts the whole rewrite.
                if (solutions == null) {
                    return null;
                }
                // Several constants are combined into a union of evaluations, and its first output
                // variable becomes the binding key. For example, x solved by {1, 2} binds from the
                // union's output, while x solved by {1} binds from the constant itself.
                if (solutions.size() > 1) {
                    currentResolutionPlan = planTree.createUnionOfEvaluations(solutions);
                    bindKeys.add(((PlanVariable) currentResolutionPlan.getOutputVariables().get(0)));
                }
                else {
                    // A single solution must be a PlanEvalVariable; an artificial evaluation node
                    // produces it.
                    PlanEvalVariable cst = (PlanEvalVariable) solutions.get(0);
                    bindKeys.add(cst);
                    currentResolutionPlan = planTree.createArtificialEvaluationNode(cst);
                }
                solByCsts.add(currentResolutionPlan);
            }
        }
        // Bind join

        if (resByCsts == null) {
            // An empty list lets the indexOf lookup below run when there are no constant
            // solutions.
            resByCsts = new ArrayList();
        }
        PlanVariable[] bqKeys = bindQuery.getKeys();
        PlanBindJoinVariable[] bjVars = new PlanBindJoinVariable[bqKeys.length];

        for (int i = 0; i < bjVars.length; i++) {
            // Cache solutions are tried first, so a key solved both ways binds from the cache.
            int index = resByCache.indexOf(bqKeys[i]);
            if (index != -1) {
                PlanVariable cacheVar = (PlanVariable) leftKeys.get(index);
                PlanCacheReferenceVariable resVar = (PlanCacheReferenceVariable) refVarMap.get(cacheVar);
                bjVars[i] = planTree.createBindJoinVariable(resVar, (PlanVariable) resByCache.get(index));
            }
            else {
                // bindKeys gets one entry per constant-solved variable in the same order as
                // resByCsts, so the same index pairs them.
                index = resByCsts.indexOf(bqKeys[i]);
                if (index != -1) {
                    bjVars[i] = planTree.createBindJoinVariable((PlanVariable) bindKeys.get(index), (PlanVariable) resByCsts
                            .get(index));
                }
                else {
                    // An unsolved key is logged and the rule gives up and returns null.
                    TraceLog.Error("Cannot solve variable " + bqKeys[i].toSQLString() + " of the table "
                        + bindQuery.getName());
                    // Returning null discards the clone and every node built so far.
                    return null;
                }
            }
        }

        BindJoinNode bindJoin = planTree.createCommonBindJoinNode(bjVars, false);
        bindJoin.setRightSubnode(bindQuery);

        // With no constants, the left side is the cache distinct alone. Otherwise it is a
        // left-deep chain of nested-loop joins; for plans p1 and p2 it is NLJ(NLJ(distinct, p1),
        // p2).
        if (solByCsts.size() == 0) {
            bindJoin.setLeftSubnode(distinctNode);
        }
        else {
            PlanNode leftSubNode = planTree.createNLJoinNode();
            leftSubNode.setLeftSubnode(distinctNode);
            leftSubNode.setRightSubnode((PlanNode) solByCsts.remove(0));
            while (solByCsts.size() != 0) {
                PlanNode nlJoin = planTree.createNLJoinNode();
                nlJoin.setLeftSubnode(leftSubNode);
                nlJoin.setRightSubnode((PlanNode) solByCsts.remove(0));
                leftSubNode = nlJoin;
            }
            bindJoin.setLeftSubnode(leftSubNode);
        }
        return new PlanNode[] { bindJoin };
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        // Only bind queries that have a cache node qualify.
        if (aPlanNode instanceof BindQueryNode) {
            BindQueryNode bindQuery = (BindQueryNode) aPlanNode;
            if (bindQuery.getCacheNode() != null) {
                return new DefaultInferenceRuleCookie();
            }
        }
        return null;
    }

    public String getName() {
        return "ResolveBindQueryWithCache";
    }

}
