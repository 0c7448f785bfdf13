package com.torvevia.datafederator.server.engine.optimizer.annotations;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Map;

/**
 * This interface proposes a generic contract for calculating annotations for a
 * CompleteQueryGraph.
 * 
 * These methods return maps which will associate to each sub-node of the node
 * given the corresponding annotation
 * 
 * 
 * @param <T>
 *            The annotation used for the computation
 */
public interface TopDownAnnotationComputer<T extends CQGAnnotation>
{
    /**
     * Computes the annotation for a root plan node
     * 
     * @param rootNode
     *            The plan node for which to compute the annotation
     * @param listVariables
     *            the list of variables
     * 
     * @return The annotation
     * @throws LeSelectException
     */
    T computeRootNode(PlanNodeCQGNodeImpl rootNode, List listVariables)
        throws LeSelectException;

    /**
     * Computes the annotation for a root AQG node
     * 
     * @param rootNode
     *            The AQG node for which to compute the annotation
     * 
     * @param listVariables,
     *            The list of variables
     * 
     * @return The annotation
     * @throws LeSelectException
     */
    T computeRootNode(AQGCQGNodeImpl rootNode, List listVariables)
        throws LeSelectException;

    /**
     * Computes the annotation for a projection node and returns a list of
     * subnodes with their respective annotations.
     * 
     * @param projectionNode
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeProjection(PlanNodeCQGNodeImpl projectionNode,
        T projectionAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for a union node and returns a list of
     * subnodes with their respective annotations
     * 
     * @param unionNode
     *            The union node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeUnion(PlanNodeCQGNodeImpl unionNode, T unionAnnotation)
        throws LeSelectException;

    /**
     * Computes the annotation for an aggregation node and returns a list of
     * subnodes with their respective annotations
     * 
     * @param aggregationNode
     *            The aggregation node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeAggregation(PlanNodeCQGNodeImpl aggregationNode,
        T aggregationAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for a group by node and returns a list of
     * subnodes with their respective annotations
     * 
     * @param groupByNode
     *            The group by node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeGroupBy(PlanNodeCQGNodeImpl groupByNode,
        T groupByAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for an order by node and returns a list of
     * subnodes with their respective annotations
     * 
     * @param orderByNode
     *            The order by node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeOrderBy(PlanNodeCQGNodeImpl orderByNode,
        T orderByAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for a full outer join node and returns a list of
     * subnodes with their respective annotations
     * 
     * @param fojNode
     *            The full outer join node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeFullOuterJoin(PlanNodeCQGNodeImpl fojNode,
        T fojAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for an empty node and returns a list of subnodes
     * with their respective annotations
     * 
     * @param emptyNode
     *            The empty node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeEmpty(PlanNodeCQGNodeImpl emptyNode,
        T emptyAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for a cache or store node and returns a list of
     * subnodes with their respective annotations
     * 
     * @param cacheNode
     *            The cache node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeCacheOrStore(PlanNodeCQGNodeImpl cacheNode,
        T cacheAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for a bind query node and returns a list of
     * subnodes with their respective annotations
     * 
     * @param bindQueryNode
     *            The bind query node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeBindQuery(PlanNodeCQGNodeImpl bindQueryNode,
        T bindQueryAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for a star semi join node and returns a list of
     * subnodes with their respective annotations
     * 
     * @param starJoinNode
     *            The star semi join node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeStarSemiJoinNode(PlanNodeCQGNodeImpl starJoinNode,
        T starJoinAnnotation) throws LeSelectException;

    /**
     * Computes the annotation for a node that is not fully implemented and
     * returns a list of subnodes with their respective annotations
     * 
     * @param node
     *            The unhandled node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeUnhandled(PlanNodeCQGNodeImpl node, T annotation)
        throws LeSelectException;

    /**
     * Computes the annotation for an AQG and returns a list of subnodes with
     * their respective annotations
     * 
     * @param aqg
     *            The AQG for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    Map<CQGNode, T> computeAQG(AQGCQGNodeImpl aqg, T annotation)
        throws LeSelectException;

    /**
     * @return the annotation type that this manager handles
     */
    CQGAnnotationType getAnnotationType();
}
