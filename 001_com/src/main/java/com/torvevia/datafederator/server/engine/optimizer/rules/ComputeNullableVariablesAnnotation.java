/*
 * Computes, for every node of a plan tree, which output variables can be NULL, and stores the
 * result on each node as a nullable-variables annotation. The rule fires only at the root:
 * activate flattens the tree and visits the nodes children-first, so each node's rule can read the
 * annotations already set on its subnodes. Each node type has its own rule, for example access
 * columns declared nullable, outer-join padding, null-rejecting filters and aggregate functions.
 * The two private getNullableVariables overloads and intersect are helpers for these per-type
 * rules.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.optimizer.AccessNode;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Annotation;
import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheNodeAccessImpl;
import com.torvevia.datafederator.server.engine.optimizer.ConjunctionHolder;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.HashJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.NullableVariablesAnnotation;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class finds out which output columns can be NULL
 */
public class ComputeNullableVariablesAnnotation implements InferencePlanRule {
    /**
     * Walks the whole subtree once and replaces any earlier nullable annotation on each node;
     * later nodes depend on the annotations written for earlier ones in the same loop.
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
            InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
            throws LeSelectException {
        // get the tree as a list
        List allNodes = new ArrayList();
        // The list is filled in pre-order (parent before subnodes), which is why the loop below
        // runs from the end.
        aPlanNode.computeSubtreeAsList(allNodes);

        // do a post-fix walk of the tree (the list is in pre-fix so we walk it
        // from the end)
        for (int i = allNodes.size() - 1; i >= 0; i--) {
            // Walking backwards means every subnode was annotated in an earlier iteration, so the
            // subnode annotations read below are the fresh ones.
            PlanNode planNode = (PlanNode) allNodes.get(i);
            NullableVariablesAnnotation annotation = null;
            // Variables consumed by the ancestors of this node; the access rule uses them to drop
            // nullable columns nobody above reads.
            List parentVars = planNode.getParentChainUsedVariables();

            List nullableColumns = new ArrayList();
            PlanNode[] subNodes = planNode.getSubnodes();
            // One slot per subnode, aligned by index with subNodes, so branch-specific rules
            // (outer joins, unions) can pick a side by position.
            NullableVariablesAnnotation[] subNodeAnnotations = new NullableVariablesAnnotation[subNodes.length];
            for (int j = 0; j < subNodeAnnotations.length; j++) {
                // 11: nullable variables annotation
                subNodeAnnotations[j] = (NullableVariablesAnnotation) subNodes[j]
                        .getAnnotation(Annotation.NULLABLE_VARIABLES);
            }

            NodeType nodeType = planNode.getNodeType();

            if ((nodeType.equals(NodeType.ACCESS))
                    || (nodeType.equals(NodeType.BIND_ACCESS))) {
                // Access nodes are leaves here, so nullability comes straight from the table
                // metadata rather than from subnodes.
                AccessNode accessNode = (AccessNode) planNode;
                QueryTable table = accessNode.getTable();
                TableMetaData metadata = table.getTableMetaData();
                List outputVars = planNode.getOutputVariables();
                // Relies on output variable k matching metadata column k; a nullable column 3 is
                // looked up as outputVars.get(3).
                for (int k = 0; k < metadata.getColumnCount(); k++) {
                    if (metadata.getColumnIsNullable(k)) {
                        PlanVariable planVariable = (PlanVariable) outputVars
                                .get(k);
                        // A nullable column is reported only if some ancestor uses its variable,
                        // keeping the annotation limited to variables that matter upstream.
                        if (parentVars.contains(planVariable)) {
                            nullableColumns.add(planVariable);
                        }
                    }
                }
            } else if (nodeType.equals(NodeType.EVALUATION)) {
                EvaluationNode evalNode = (EvaluationNode) planNode;
                PlanEvalVariable evalVar = evalNode.getVariable();
                // The variables the computed expression reads; used below to decide whether a NULL
                // input can reach the result.
                List inputVars = evalVar.getExpression().getVariables();
                List nullableSub = null;
                // With exactly one subnode its nullable variables pass through unchanged; any
                // other subnode count starts from an empty list.
                if (subNodes.length == 1) {
                    nullableSub = subNodeAnnotations[0].getNullableVariables();
                } else {
                    nullableSub = new ArrayList();
                }
                nullableColumns.addAll(nullableSub);
                boolean canBeNullable = true;
                // Labelled block so the input scan can stop at the first nullable input without
                // checking the remaining ones.
                nullableCheck: {
                    // try to be as precise as we can
                    if (evalNode.getExpression().isConstant()) {
                        // there are three types of constant :
                        // 1. NULL constants
                        // 2. simple constants (boolean, integers,...)
                        // 3. complex constants (list of constants)

                        // type 1 : can be nullable
                        if (evalNode.getExpression().isNullConstant()) {
                            canBeNullable = true;
                        }
                        // type 2 : can't be nullable
                        else if (evalNode.getExpression().isSimpleConstant()) {
                            canBeNullable = false;
                        }
                        // type 3 : can be nullable
                        else {
                            canBeNullable = true;
                        }
                    }
                    // non constant expressions
                    else {
                        // An expression that propagates NOT NULL yields NULL only when one of its
                        // inputs is NULL; e.g. for a + b with b nullable below, the new variable
                        // is nullable.
                        if (evalNode.getExpression().propagatesNotNull()) {
                            if (inputVars.isEmpty()) {
                                // No inputs at all means nothing can feed a NULL in, so the value
                                // is treated as never NULL.
                                canBeNullable = false;
                            } else {
                                // Start as not nullable and switch to nullable only when some
                                // input variable is in the subnode's nullable list.
                                canBeNullable = false;
                                for (Iterator iterator = inputVars
                                        .iterator(); iterator.hasNext();) {
                                    PlanVariable inputVar = (PlanVariable) iterator
                                            .next();
                                    if (nullableSub.contains(inputVar)) {
                                        canBeNullable = true;
                                        break nullableCheck;
                                    }
                                }
                            }
                        } else {
                            canBeNullable = true;
                        }
                    }
                }
                // The new evaluation variable is added on top of the nullable variables inherited
                // from the subnode.
                if (canBeNullable) {
                    nullableColumns.add(evalVar);
                }
            } else if ((nodeType.equals(NodeType.FILTER))
                    || (nodeType.equals(NodeType.BINDING_FUNCTION))
                    || (nodeType.equals(NodeType.NL_JOIN))) {
                // Filters, binding functions and nested-loop joins share one rule: merge the
                // nullable inputs of all subnodes, then drop variables that some disjunction of
                // the node's conjunction rejects when NULL.
                nullableColumns
                        .addAll(getNullableVariables(
                                (ConjunctionHolder) planNode,
                                subNodeAnnotations));
            } else if (nodeType.equals(NodeType.OUTER_JOIN)) {
                OJoinNode ojNode = (OJoinNode) planNode;
                switch (ojNode.getOuterJoinType()) {
                // Left outer join: the left side keeps its own nullable variables, and every
                // right-side output an ancestor uses becomes nullable, because unmatched left rows
                // are padded with NULL on the right.
                case OJoinNode.LEFT: {
                    // left outer join
                    nullableColumns.addAll(subNodeAnnotations[0]
                            .getNullableVariables());
                    nullableColumns.addAll(intersect(subNodes[1]
                            .getOutputVariables(), subNodes[1]
                            .getParentChainUsedVariables()));
                    break;
                }
                // Mirror of the left case: the right side keeps its nullability and the used
                // left-side outputs become nullable.
                case OJoinNode.RIGHT: {
                    // right outer join
                    nullableColumns.addAll(subNodeAnnotations[1]
                            .getNullableVariables());
                    nullableColumns.addAll(intersect(subNodes[0]
                            .getOutputVariables(), subNodes[0]
                            .getParentChainUsedVariables()));
                    break;
                }
                // An unexpected join type is logged, and every output variable is then treated as
                // nullable.
                default: {
                    TraceLog.S("This case should not happen");
                    nullableColumns.addAll(planNode.getOutputVariables());
                }
                }
            } else if (nodeType.equals(NodeType.HASH_JOIN)) {
                HashJoinNode hashJoin = (HashJoinNode) planNode;
                switch (hashJoin.getJoinType()) {
                // Inner hash join: both sides keep their nullable variables, except the join keys,
                // since a row whose key is NULL cannot satisfy the equality and never reaches the
                // output.
                case HashJoinNode.OUTER_NONE: {
                    nullableColumns.addAll(subNodeAnnotations[0]
                            .getNullableVariables());
                    nullableColumns.addAll(subNodeAnnotations[1]
                            .getNullableVariables());
                    //builds and probes need to be not null
                    nullableColumns.removeAll(hashJoin.getLeftKeys());
                    nullableColumns.removeAll(hashJoin.getRightKeys());
                    break;
                }
                // Same reasoning as the left outer join case above: used variables from the right
                // subnode become nullable.
                case HashJoinNode.OUTER_LEFT: {
                    // left outer join
                    nullableColumns.addAll(subNodeAnnotations[0]
                            .getNullableVariables());
                    nullableColumns.addAll(intersect(subNodes[1]
                            .getOutputVariables(), subNodes[1]
                            .getParentChainUsedVariables()));
                    break;
                }
                case HashJoinNode.OUTER_RIGHT: {
                    // right outer join
                    nullableColumns.addAll(subNodeAnnotations[1]
                            .getNullableVariables());
                    nullableColumns.addAll(intersect(subNodes[0]
                            .getOutputVariables(), subNodes[0]
                            .getParentChainUsedVariables()));
                    break;
                }
                // Same fallback as for outer joins: log and mark all output variables nullable.
                default: {
                    TraceLog.S("This case should not happen");
                    nullableColumns.addAll(planNode.getOutputVariables());
                }
                }
            } else if (nodeType.equals(NodeType.BIND_JOIN)) {
                BindJoinNode bindJoin = (BindJoinNode) planNode;
                // An outer bind join is handled like a left outer join, with subnode 1 as the side
                // that may be padded with NULL.
                if (bindJoin.isOuter()) {
                    nullableColumns.addAll(subNodeAnnotations[0]
                            .getNullableVariables());
                    nullableColumns.addAll(intersect(subNodes[1]
                            .getOutputVariables(), subNodes[1]
                            .getParentChainUsedVariables()));
                } else {
                    nullableColumns.addAll(subNodeAnnotations[0]
                            .getNullableVariables());
                    nullableColumns.addAll(subNodeAnnotations[1]
                            .getNullableVariables());
                    // For an inner bind join the variables the join itself uses are removed from
                    // the merged nullable list.
                    nullableColumns.removeAll(bindJoin.getUsedVariables());
                }
            } else if ((nodeType.equals(NodeType.UNION))
                    || (nodeType.equals(NodeType.ORDERED_UNION))) {
                // A union output variable is nullable if, in at least one branch, its source
                // variable is nullable; e.g. with branch 0 non-null and branch 1 nullable, the
                // output is nullable.
                List outputVars = planNode.getOutputVariables();
                PlanSetVariable setVar = null;
                for (int j = 0; j < outputVars.size(); j++) {
                    setVar = (PlanSetVariable) outputVars.get(j);
                    boolean isNullable = false;
                    for (int k = 0; k < subNodes.length; k++) {
                        // getVariables()[k] is the source of this set variable in branch k, so the
                        // array must line up with the subnode order.
                        if ((subNodeAnnotations[k].getNullableVariables()
                                .contains(setVar.getVariables()[k]))) {
                            isNullable = true;
                            break;
                        }
                    }
                    if (isNullable) {
                        nullableColumns.add(setVar);
                    }
                }
            } else if ((nodeType.equals(NodeType.UNION_DISTINCT))) {
                //                    UNION_DISTINCT can be seen as
                //                    "DISTINCT(PLAIN_UNION(...))"
            } else if (nodeType.equals(NodeType.AGGREGATE)) {
                AggregateNode aggNode = (AggregateNode) planNode;
                List aggVars = aggNode.getAggregateVariables();
                // Only the aggregate outputs are checked here; the subnode's other nullable
                // variables are not carried into this node's annotation.
                nullableColumns
                        .addAll(getNullableVariables(aggVars,
                                subNodeAnnotations[0].getNullableVariables()));
            } else if (nodeType.equals(NodeType.GROUP_BY_AGGREGATE)) {
                GroupByAggregateNode gbNode = (GroupByAggregateNode) planNode;
                List nullableInput = subNodeAnnotations[0]
                        .getNullableVariables();
                // Group-by nodes apply the same aggregate rule, and in addition keep each grouping
                // variable that was nullable in the input.
                nullableColumns
                        .addAll(getNullableVariables(gbNode
                                .getAggregateVariables(), nullableInput));
                List gbVars = gbNode.getGroupByVariables();
                for (Iterator groupByVarIterator = gbVars.iterator(); groupByVarIterator
                        .hasNext();) {
                    PlanVariable groupByVar = (PlanVariable) groupByVarIterator
                            .next();
                    if (nullableInput.contains(groupByVar)) {
                        nullableColumns.add(groupByVar);
                    }
                }
            } else if (nodeType.equals(NodeType.EMPTY_NODE)) {
            } else if (nodeType.equals(NodeType.CACHE_REFERENCE_NODE)) {
                //by default all can be nullable (TO BE CHECKED)
                CacheNodeAccessImpl cacheAccess = (CacheNodeAccessImpl) planNode;
                // No column-level information is taken from a cache reference, so every output
                // variable is treated as nullable.
                nullableColumns.addAll(cacheAccess.getOutputVariables());
            } else {
                //generic behavior : the nullable input columns stay nullable
                List nullableInput = subNodeAnnotations[0]
                        .getNullableVariables();
                nullableColumns.addAll(nullableInput);
            }

            // nullableColumns may hold the same variable more than once, for instance when both
            // join sides report it.
            annotation = new NullableVariablesAnnotation(nullableColumns);

            planNode.addOrReplaceAnnotation(annotation);
        }

        // The tree is changed only by the annotations; null is returned instead of an array of new
        // nodes.
        return null;
    }

    /**
     * Merges the nullable variables of all subnodes and removes any variable that some disjunction
     * rejects when NULL; e.g. input {a, b} with a disjunction a > 5 returns {b}.
     */
    private static List getNullableVariables(ConjunctionHolder filter,
            NullableVariablesAnnotation[] subNodeAnnotations) {
        List inputNullable = new ArrayList();
        List notNullable = new ArrayList();
        for (NullableVariablesAnnotation ann : subNodeAnnotations) {
            inputNullable.addAll(ann.getNullableVariables());
        }

        for (int i = 0; i < filter.countDisjunctions(); i++) {
            Disjunction d = filter.getDisjunction(i);
            for (Iterator vars = d.getVariables().iterator(); vars.hasNext();) {
                PlanVariable var = (PlanVariable) vars.next();
                // One null-rejecting disjunction is enough, because all disjunctions of the
                // conjunction must hold for a row to pass.
                if (d.rejectNull(var)) {
                    notNullable.add(var);
                }
            }
        }

        //remove all columns for which a disjunction rejects null
        inputNullable.removeAll(notNullable);

        return inputNullable;
    }

    /**
     * Returns the variables present in both lists, in the order of the longer list; if sizes are
     * equal, list2's order is used.
     */
    private List intersect(List list1, List list2) {
        List result = new ArrayList();
        List small;
        List big;
        if (list1.size() > list2.size()) {
            big = list1;
            small = list2;
        } else {
            big = list2;
            small = list1;
        }
        // Scanning the longer list and probing the shorter one keeps the contains calls on the
        // smaller list.
        for (Iterator rightIt = big.iterator(); rightIt.hasNext();) {
            PlanVariable var = (PlanVariable) rightIt.next();
            if (small.contains(var)) {
                result.add(var);
            }
        }

        return result;
    }

    /**
     * Aggregate outputs are nullable when their input variable is nullable, except COUNT, which
     * always yields a number and is never added.
     */
    private static List getNullableVariables(List aggregateVars,
            List inputNullableVars) {
        List result = new ArrayList();

        for (Iterator it = aggregateVars.iterator(); it.hasNext();) {
            PlanAggregatVariable aggVar = (PlanAggregatVariable) it.next();
            switch (aggVar.getAggregateFunction()) {
            case AggregateFunction.COUNT: {
                //do nothing
                break;
            }
            default: {
                PlanVariable inputVar = aggVar.getInputVariable();
                if (inputNullableVars.contains(inputVar)) {
                    result.add(aggVar);
                }
            }
            }
        }

        return result;
    }

    /**
     * Matching only the root makes activate run once per plan and annotate the whole tree in a
     * single pass.
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode)
            throws LeSelectException {
        if (aPlanNode.isRoot()) {
            return new DefaultInferenceRuleCookie();
        }

        // rule only applies on the root node
        return null;
    }

    public String getName() {
        return "ComputeNullableColumnsAnnotation";
    }
}
