package com.torvevia.datafederator.server.engine.optimizer.annotations;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This interface proposes a generic contract for calculating annotations for a
 * CompleteQueryGraph
 * 
 * 
 * @param <T>
 *            The annotation used for the computation
 */
public interface BottomUpAnnotationComputer<T extends CQGAnnotation>
{
    /**
     * Computes the annotation for a projection node
     * 
     * @param projectionNode
     * @return The annotation
     * @throws LeSelectException
     */
    T computeProjection(PlanNodeCQGNodeImpl projectionNode)
        throws LeSelectException;

    /**
     * Computes the annotation for a union node
     * 
     * @param unionNode
     *            The union node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeUnion(PlanNodeCQGNodeImpl unionNode) throws LeSelectException;

    /**
     * Computes the annotation for an aggregation node
     * 
     * @param aggregationNode
     *            The aggregation node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeAggregation(PlanNodeCQGNodeImpl aggregationNode)
        throws LeSelectException;

    /**
     * Computes the annotation for a group by node
     * 
     * @param groupByNode
     *            The group by node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeGroupBy(PlanNodeCQGNodeImpl groupByNode) throws LeSelectException;

    /**
     * Computes the annotation for an order by node
     * 
     * @param orderByNode
     *            The order by node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeOrderBy(PlanNodeCQGNodeImpl orderByNode) throws LeSelectException;

    /**
     * Computes the annotation for a full outer join node
     * 
     * @param fojNode
     *            The full outer join node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeFullOuterJoin(PlanNodeCQGNodeImpl fojNode)
        throws LeSelectException;

    /**
     * Computes the annotation for a scan node
     * 
     * @param scanNode
     *            The scan node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeScan(PlanNodeCQGNodeImpl scanNode) throws LeSelectException;

    /**
     * Computes the annotation for an empty node
     * 
     * @param emptyNode
     *            The empty node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeEmpty(PlanNodeCQGNodeImpl emptyNode) throws LeSelectException;

    /**
     * Computes the annotation for a cache or store node
     * 
     * @param cacheNode
     *            The cache node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeCacheOrStore(PlanNodeCQGNodeImpl cacheNode)
        throws LeSelectException;

    /**
     * Computes the annotation for a cache reference node
     * 
     * @param cacheReferenceNode
     *            The cache reference node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeCacheReference(PlanNodeCQGNodeImpl cacheReferenceNode)
        throws LeSelectException;

    /**
     * Computes the annotation for a bind_query node
     * 
     * @param bindQueryNode
     *            The bind_query node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeBindQuery(PlanNodeCQGNodeImpl bindQueryNode)
        throws LeSelectException;

    /**
     * Computes the annotation for a star semi join node
     * 
     * @param starSemiJoinNode
     *            The star semi join node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeStarSemiJoin(PlanNodeCQGNodeImpl starSemiJoinNode)
        throws LeSelectException;

    /**
     * Computes the annotation for a node that is not fully implemented
     * 
     * @param node
     *            The node for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeUnhandled(PlanNodeCQGNodeImpl node) throws LeSelectException;

    /**
     * Computes the annotation for an AQG
     * 
     * @param aqg
     *            The AQG for which to compute the annotation
     * @return The annotation
     * @throws LeSelectException
     */
    T computeAQG(AQGCQGNodeImpl aqg) throws LeSelectException;

    /**
     * @return the annotation type that this manager handles
     */
    CQGAnnotationType getAnnotationType();

}
