/*
 * Computes, for each kind of CQG node, the list of plan variables that node outputs, stored as an
 * OutputVarAnnotation. The compute methods reuse the OUTPUT_VARS annotation already on the node
 * when there is one, or else create one, and replace its list with a freshly built ArrayList.
 * Pass-through nodes copy the output of their first sub-node, and combining nodes concatenate the
 * outputs of all sub-nodes. Scan, union, aggregation and cache-reference nodes take their
 * variables from the plan node itself. Methods that read sub-nodes need those sub-nodes annotated
 * first, which the bottom-up order provides; a sub-node with no annotation makes the read throw a
 * NullPointerException.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars;

import com.torvevia.datafederator.server.engine.optimizer.AccessNode;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class OutputVarComputer
    implements BottomUpAnnotationComputer<OutputVarAnnotation>
{

    /**
     * The output is every variable of the AQG leaves, in leaf order, followed by the plan variable
     * of each eval node the VDG returns; nothing is filtered or de-duplicated, so a variable
     * returned by two leaves appears twice.
     */
    public OutputVarAnnotation computeAQG(AQGCQGNodeImpl aqgCQGNode)
        throws LeSelectException
    {
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        AQG aqg = aqgCQGNode.getAQG();

        // The subnodes are the AQG leaves...
        for (CQGNode leaf : aqg.getLeaves()) {
            OutputVarAnnotation leafAnnot =
                    (OutputVarAnnotation) leaf
                            .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
            result.addAll(leafAnnot.getOutputVariables());
        }

        // Add eval variables... 
        VDG vdg = aqg.getVDG();
        EVDGNode[] nodes = vdg.getEval();
        for (EVDGNode eNode : nodes) {
            result.add(eNode.getPlanVariable());
        }

        OutputVarAnnotation annot =
                (OutputVarAnnotation) aqgCQGNode
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        // Null means the node has no OUTPUT_VARS annotation yet; otherwise that same object is
        // updated in place, so anything holding it sees the new list.
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Ignores sub-node outputs: the result is only the aggregate variables listed on the
     * AggregateNode.
     */
    public OutputVarAnnotation computeAggregation(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        AggregateNode aggNode = (AggregateNode) node.getPlanNode();
        result.addAll(aggNode.getAggregateVariables());
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Concatenates the outputs of all sub-nodes in sub-node order and keeps duplicates; with no
     * sub-nodes the result is empty.
     */
    public OutputVarAnnotation computeEmpty(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        for (CQGNode subNode : node.getSubNodes()) {
            OutputVarAnnotation subAnnot =
                    (OutputVarAnnotation) subNode
                            .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
            result.addAll(subAnnot.getOutputVariables());
        }
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Same concatenation as computeEmpty: every variable of each side is output, in sub-node
     * order.
     */
    public OutputVarAnnotation computeFullOuterJoin(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        for (CQGNode subNode : node.getSubNodes()) {
            OutputVarAnnotation subAnnot =
                    (OutputVarAnnotation) subNode
                            .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
            result.addAll(subAnnot.getOutputVariables());
        }
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Keeps the sub-node's variables that are group-by variables, in the sub-node's order, then
     * appends the aggregates. For example, sub-node output [a, b, c] with group-by [c, a] and
     * aggregates [s] gives [a, c, s]; a group-by variable the sub-node does not output is dropped.
     */
    public OutputVarAnnotation computeGroupBy(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        GroupByAggregateNode gbNode = (GroupByAggregateNode) node.getPlanNode();

        // Only the first sub-node is read; an empty sub-node list throws an
        // IndexOutOfBoundsException.
        CQGNode subNode = node.getSubNodes().get(0);
        OutputVarAnnotation subAnnot =
                (OutputVarAnnotation) subNode
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> subVars = subAnnot.getOutputVariables();

        // Returns the group by variable and aggregations
        result.addAll(subVars);
        // retainAll runs before the aggregates are appended, so they are never removed by the
        // group-by check.
        result.retainAll(gbNode.getGroupByVariables());
        result.addAll(gbNode.getAggregateVariables());

        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * The output equals the first sub-node's output; variables of any further sub-nodes are not
     * added.
     */
    public OutputVarAnnotation computeStarSemiJoin(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();

        CQGNode subNode = node.getSubNodes().get(0);
        OutputVarAnnotation subAnnot =
                (OutputVarAnnotation) subNode
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);

        // Returns the output vars from the subnode
        result.addAll(subAnnot.getOutputVariables());
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Copies the first sub-node's list unchanged into a new list, so later edits to either
     * annotation's list do not affect the other.
     */
    public OutputVarAnnotation computeOrderBy(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();

        CQGNode subNode = node.getSubNodes().get(0);
        OutputVarAnnotation subAnnot =
                (OutputVarAnnotation) subNode
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);

        // Returns the output vars from the subnode
        result.addAll(subAnnot.getOutputVariables());
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Keeps the sub-node's variables that appear in the projection's retain list, in sub-node
     * order rather than retain-list order. For example, sub-node output [a, b, c] with retain list
     * [c, a] gives [a, c]; a retained variable the sub-node lacks is not added.
     */
    public OutputVarAnnotation computeProjection(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        ProjectionNode pjNode = (ProjectionNode) node.getPlanNode();

        CQGNode subNode = node.getSubNodes().get(0);
        OutputVarAnnotation subAnnot =
                (OutputVarAnnotation) subNode
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        result.addAll(subAnnot.getOutputVariables());
        result.retainAll(pjNode.getVariablesToRetain());
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Leaf case: the variables come straight from the AccessNode, so no sub-node annotation is
     * needed.
     */
    public OutputVarAnnotation computeScan(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        final AccessNode accessNode = (AccessNode) node.getPlanNode();

        result.addAll(accessNode.getOutputVariables());

        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Fallback for node kinds without a dedicated method. An AnalyticPartitionByNode takes its
     * plan node's output variables, and any other node throws a LeSelectException naming the node.
     */
    public OutputVarAnnotation computeUnhandled(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        if (node.getPlanNode() instanceof AnalyticPartitionByNode) {

            OutputVarAnnotation annot =
                    (OutputVarAnnotation) node
                            .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
            if (annot == null) {
                annot = new OutputVarAnnotation();
            }
            List<PlanVariable> result = new ArrayList<PlanVariable>();
            // Copied into a new list, so the annotation's list is separate from the list the plan
            // node returned.
            result.addAll(node.getPlanNode().getOutputVariables());
            annot.setOutputVariables(result);
            return annot;
        } else {
            throw new LeSelectException("Node:" + node.toString()
                    + " not handled by OUTPUT_VAR annotation");
        }
    }

    /**
     * Takes the UnionNode's own output variables; the sub-nodes' annotations are not read.
     */
    public OutputVarAnnotation computeUnion(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();

        UnionNode unionNode = (UnionNode) node.getPlanNode();

        result.addAll(unionNode.getOutputVariables());

        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Passes the first sub-node's output through unchanged.
     */
    public OutputVarAnnotation computeCacheOrStore(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();

        CQGNode subNode = node.getSubNodes().get(0);
        OutputVarAnnotation subAnnot =
                (OutputVarAnnotation) subNode
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        result.addAll(subAnnot.getOutputVariables());
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * The variables come from the cache-reference plan node, not from any sub-node.
     */
    public OutputVarAnnotation computeCacheReference(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        CacheReferenceNodeImpl refNode =
                (CacheReferenceNodeImpl) node.getPlanNode();
        result.addAll(refNode.getCacheReferenceVariables());

        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * Same pass-through as computeCacheOrStore: the first sub-node's output, copied into a new
     * list.
     */
    public OutputVarAnnotation computeBindQuery(PlanNodeCQGNodeImpl node)
        throws LeSelectException
    {
        OutputVarAnnotation annot =
                (OutputVarAnnotation) node
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        List<PlanVariable> result = new ArrayList<PlanVariable>();

        CQGNode subNode = node.getSubNodes().get(0);
        OutputVarAnnotation subAnnot =
                (OutputVarAnnotation) subNode
                        .getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        result.addAll(subAnnot.getOutputVariables());
        if (annot == null) {
            annot = new OutputVarAnnotation();
        }
        annot.setOutputVariables(result);
        return annot;
    }

    /**
     * The type the compute methods use to look up existing annotations on the node and on its
     * sub-nodes.
     */
    public CQGAnnotationType getAnnotationType()
    {
        return CQGAnnotationType.OUTPUT_VARS;
    }

}
