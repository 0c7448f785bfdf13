package com.torvevia.datafederator.server.engine.optimizer.annotations;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Represents a top-down annotation builder for CQGs
 * 
 */
public class TopDownAnnotationBuilder<ANNOTATION extends CQGAnnotation>
{
    // the computer used to compute the annotations
    private TopDownAnnotationComputer<ANNOTATION> computer;

    /**
     * Constructor
     * 
     */
    public TopDownAnnotationBuilder(
        TopDownAnnotationComputer<ANNOTATION> computer)
    {
        this.computer = computer;
    }

    /**
     * Creates the sub-CQG including the node given and annotates each node with
     * an annotation deduced from the node preceding nodes
     * 
     * @param cqgNode
     *            The node from which to start
     */
    @SuppressWarnings("unchecked")
    public void buildAnnotationFor(CQGNode cqgNode, List<?> variableList)
        throws LeSelectException
    {
        // The root is the first node of the traversal; an empty traversal makes get(0) throw.
        List<CQGNode> traversal = cqgNode.getCQG().getTopDownTraversalTo(
            cqgNode);

        // compute the root node annotation
        CQGNode rootNode = traversal.get(0);
        ANNOTATION rootAnnotation = null;
        Map<CQGNode, ANNOTATION> nodeAnnotationMap = null;
        // node type 0 is an AQG node
        if (rootNode.getType() == CQGNode.AQG)
            rootAnnotation = computer.computeRootNode(
                (AQGCQGNodeImpl) rootNode, variableList);
        else
            rootAnnotation = computer.computeRootNode(
                (PlanNodeCQGNodeImpl) rootNode, variableList);

        // The root annotation must be attached before the loop, because the loop reads each node's
        // annotation back from the node itself.
        if (rootAnnotation != null)
            rootNode.attachAnnotation(rootAnnotation);

        while (!traversal.isEmpty()) {
            // Removing from the front processes nodes in list order, so every parent has attached
            // its children's annotations before those children are visited.
            CQGNode node = traversal.remove(0);
            // This annotation may be null if no parent produced one for the node; the computer
            // receives the null.
            ANNOTATION annotation = (ANNOTATION) node.getAnnotation(computer
                .getAnnotationType());

            nodeAnnotationMap = getAnnotation(node, annotation);

            // attach this node annotation to this node subnodes
            attachAnnotationToChildren(node, nodeAnnotationMap);
        }
    }

    /**
     * Build the rest of the CQG from the node given. All the nodes successors
     * in topological order are annotated from the node predecessors.
     * It is assumed that all the successors of the node given are annotated.
     * 
     * @param cqgNode
     *            The node whose successors must be annotated
     */
    @SuppressWarnings("unchecked")
    public void buildAnnotationFrom(CQGNode cqgNode, List<?> variableList)
        throws LeSelectException
    {
        // peek leaves the root on the stack, so the root is popped first and its children are
        // annotated from it.
        Stack<CQGNode> traversal = cqgNode.getCQG().getTopDownTraversalFrom(
            cqgNode);

        // compute the root node annotation
        CQGNode rootNode = traversal.peek();
        ANNOTATION rootAnnotation = null;
        Map<CQGNode, ANNOTATION> nodeAnnotationMap = null;
        // node type 0 is an AQG node
        if (rootNode.getType() == CQGNode.AQG)
            rootAnnotation = computer.computeRootNode(
                (AQGCQGNodeImpl) rootNode, variableList);
        else
            rootAnnotation = computer.computeRootNode(
                (PlanNodeCQGNodeImpl) rootNode, variableList);

        if (rootAnnotation != null)
            rootNode.attachAnnotation(rootAnnotation);

        while (!traversal.isEmpty()) {
            CQGNode node = traversal.pop();
            ANNOTATION annotation = (ANNOTATION) node.getAnnotation(computer
                .getAnnotationType());

            nodeAnnotationMap = getAnnotation(node, annotation);

            // attach this node annotation to this node subnodes
            attachAnnotationToChildren(node, nodeAnnotationMap);
        }
    }

    // returns the annotation, generated from the given one, for the given node,
    // which will be attached on the node sub-nodes
    private Map<CQGNode, ANNOTATION> getAnnotation(CQGNode node,
        ANNOTATION annotation) throws LeSelectException
    {
        Map<CQGNode, ANNOTATION> result = null;
        // get the type of the node
        CQGNodeType type = CQGNodeType.getType(node);

        // build the node by calling the correct annotation builder
        // corresponding to the node type
        switch (type)
        {
        case PROJECTION:
            PlanNodeCQGNodeImpl projectCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeProjection(projectCQGNode, annotation);
            break;

        case UNION:
            PlanNodeCQGNodeImpl unionCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeUnion(unionCQGNode, annotation);
            break;

        case AGGREGATION:
            PlanNodeCQGNodeImpl aggCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeAggregation(aggCQGNode, annotation);
            break;

        case GROUP_BY:
            PlanNodeCQGNodeImpl groupByCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeGroupBy(groupByCQGNode, annotation);
            break;

        case ORDER_BY:
            PlanNodeCQGNodeImpl orderByCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeOrderBy(orderByCQGNode, annotation);
            break;

        case FULL_OUTER_JOIN:
            PlanNodeCQGNodeImpl fojCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeFullOuterJoin(fojCQGNode, annotation);
            break;

        // Leaf-like nodes give no child map, and getAnnotation returns null for them, so nothing
        // is attached below them.
        case ACCESS:
        case BIND_ACCESS:
        case CACHE_REFERENCE:
            // nothing to do
            break;

        case BIND_QUERY:
            PlanNodeCQGNodeImpl bindQueryCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeBindQuery(bindQueryCQGNode, annotation);
            break;

        case STORE:
        case CACHE:
            PlanNodeCQGNodeImpl cacheOrStoreCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeCacheOrStore(cacheOrStoreCQGNode,
                annotation);
            break;

        case EMPTY:
            PlanNodeCQGNodeImpl emptyCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeEmpty(emptyCQGNode, annotation);
            break;

        case STAR_SEMI_JOIN:
            PlanNodeCQGNodeImpl starSemiJoinCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeStarSemiJoinNode(starSemiJoinCQGNode,
                annotation);
            break;

        case AQG:
            AQGCQGNodeImpl aqgCQGNode = (AQGCQGNodeImpl) node;
            result = computer.computeAQG(aqgCQGNode, annotation);
            break;

        case OTHER:
            TraceLog.S("Unhandled node encountered: "
                + ((PlanNodeCQGNodeImpl) node).getPlanNode().getClass());
            PlanNodeCQGNodeImpl xplanAtomicCQGNode = (PlanNodeCQGNodeImpl) node;
            result = computer.computeUnhandled(xplanAtomicCQGNode, annotation);
            break;

        default:
            // Unlike the bottom-up builder, this throws the general LeSelectException rather than
            // the internal one.
            throw new LeSelectException("Unexpected node: " + node);
        }

        return result;
    }

    // attach the relative sub-node ANNOTATION to each sub-node of the node
    // given
    private void attachAnnotationToChildren(CQGNode node,
        Map<CQGNode, ANNOTATION> nodeAnnotationMap)
    {
        // A null map leaves every child untouched, and a child missing from the map keeps whatever
        // annotation it already had.
        if (nodeAnnotationMap != null) {
            for (CQGNode child : node.getSubNodes()) {
                if (nodeAnnotationMap.get(child) != null)
                    child.attachAnnotation(nodeAnnotationMap.get(child));
            }
        }
    }
}
