package com.torvevia.datafederator.server.engine.optimizer.annotations;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.Stack;

/**
 * Represents a bottom-up annotation builder for CQGs
 * 
 */
public class BottomUpAnnotationBuilder<ANNOTATION extends CQGAnnotation>
{
    // the computer used to compute the annotations
    private BottomUpAnnotationComputer<ANNOTATION> computer;

    /**
     * Constructor
     * 
     */
    public BottomUpAnnotationBuilder(
        BottomUpAnnotationComputer<ANNOTATION> computer)
    {
        this.computer = computer;
    }

    /**
     * Creates the sub-CQG including the node given and annotates each node with
     * an annotation deduced from the node sub-nodes
     * 
     * @param cqgNode
     *            The node from which to start
     */
    public void buildAnnotationFor(CQGNode cqgNode) throws LeSelectException
    {
        // The stack's pop order decides the annotation order, so each node is built only after the
        // nodes its annotation is deduced from.
        Stack<CQGNode> traversal = cqgNode.getCQG()
            .getBottomUpTraversalTo(cqgNode);

        while (!traversal.isEmpty())
            build(traversal.pop());
    }

    /**
     * Build the rest of the CQG from the node given. All the nodes successors
     * in topological order are annotated from the node successors.
     * It is assumed that all the predecessors of the node being constructed are annotated.
     * 
     * @param cqgNode
     *            The node whose successors must be annotated
     */
    public void buildAnnotationFrom(CQGNode cqgNode) throws LeSelectException
    {
        // Unlike buildAnnotationFor, the predecessors of the start node are not rebuilt here; they
        // must already carry annotations.
        Stack<CQGNode> traversal = cqgNode.getCQG().toStackFrom(cqgNode);

        while (!traversal.isEmpty())
            build(traversal.pop());
    }

    // constructs an annotation and attaches it on the node by calling the
    // appropriate annotation computer provided.
    private void build(CQGNode node) throws LeSelectException
    {
        // annotation built for the node
        ANNOTATION annotation = null;

        // get the type of the node
        CQGNodeType type = CQGNodeType.getType(node);

        // build the node by calling the correct annotation builder 
        // corresponding to the node type
        switch (type)
        {
        case PROJECTION:
            PlanNodeCQGNodeImpl projectionCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeProjection(projectionCQGNode);
            break;

        case UNION:
            PlanNodeCQGNodeImpl unionCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeUnion(unionCQGNode);
            break;

        case AGGREGATION:
            PlanNodeCQGNodeImpl aggregationCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeAggregation(aggregationCQGNode);
            break;

        case GROUP_BY:
            PlanNodeCQGNodeImpl groupByCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeGroupBy(groupByCQGNode);
            break;

        case ORDER_BY:
            PlanNodeCQGNodeImpl orderByCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeOrderBy(orderByCQGNode);
            break;

        case FULL_OUTER_JOIN:
            PlanNodeCQGNodeImpl fojCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeFullOuterJoin(fojCQGNode);
            break;

        case ACCESS:
            PlanNodeCQGNodeImpl accessCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeScan(accessCQGNode);
            break;

        // NOTE : handle BIND_ACCESS NODE as if it were an ACCESS NODE
        case BIND_ACCESS:
            PlanNodeCQGNodeImpl bindAccessCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeScan(bindAccessCQGNode);
            break;

        case BIND_QUERY:
            PlanNodeCQGNodeImpl bindQueryCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeBindQuery(bindQueryCQGNode);
            break;

        // STORE and CACHE share a single computer method.
        case STORE:
        case CACHE:
            PlanNodeCQGNodeImpl cacheOrStoreCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeCacheOrStore(cacheOrStoreCQGNode);
            break;

        case CACHE_REFERENCE:
            PlanNodeCQGNodeImpl referenceCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeCacheReference(referenceCQGNode);
            break;

        case STAR_SEMI_JOIN:
            PlanNodeCQGNodeImpl starSemiJoinCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeStarSemiJoin(starSemiJoinCQGNode);
            break;

        case EMPTY:
            PlanNodeCQGNodeImpl emptyCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeEmpty(emptyCQGNode);
            break;

        case AQG:
            AQGCQGNodeImpl aqgCQGNode = (AQGCQGNodeImpl) node;
            annotation = computer.computeAQG(aqgCQGNode);
            break;

        // The cast assumes every OTHER node wraps a plan node; an AQG node classified as OTHER
        // would fail with ClassCastException.
        case OTHER:
            TraceLog.S("Unhandled node encountered: "
                + ((PlanNodeCQGNodeImpl) node).getPlanNode().getClass());
            PlanNodeCQGNodeImpl otherCQGNode = (PlanNodeCQGNodeImpl) node;
            annotation = computer.computeUnhandled(otherCQGNode);
            break;

        // Reached only if CQGNodeType gains a value that this switch does not list.
        default:
            throw new LeSelectInternalException("Unexpected node: " + node);
        }
        // A computer may return null to leave the node without an annotation of this type.
        if (annotation != null) {
            node.attachAnnotation(annotation);
        }
    }
}
