package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.BindAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.BindQueryNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.EmptyNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.OrderByNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.StarSemiJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.StoreNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;

/**
 * Enumeration of all CQG node types.
 * This is defined statically but should always match CQG building.
 */
public enum CQGNodeType
{
   /** a CQG node bearing no annotation (not classified). */
   OTHER,
  /** a CQG node corresponding to a plan projection node. */
  PROJECTION,
  /** a CQG node corresponding to a plan union node. */
  UNION,
  /** a CQG node corresponding to a aggregation node. */
  AGGREGATION,
  /** a CQG node corresponding to a plan group by aggregation node. */
  GROUP_BY,
  /** a CQG node corresponding to a plan order by node. */
  ORDER_BY,
  /** a CQG node corresponding to a plan access node. */
  ACCESS,
  /** a CQG node corresponding to a plan cache node (with further info). */
  CACHE,
  /** a CQG node corresponding to a plan cache reference node. */
  CACHE_REFERENCE,
  /** a CQG node corresponding to a plan full outer join node. */
  FULL_OUTER_JOIN,
  /** a CQG node corresponding to a avirtual plan node for AQG. */
  AQG,
  /** a CQG node corresponding to a plan STARSEMIJOIN node. */
  STAR_SEMI_JOIN,
  /** a CQG node corresponding to a plan bind access node. */
  BIND_ACCESS,
  /** a CQG node corresponding to a plan bind querynode. */
  BIND_QUERY,
  /** a CQG node corresponding to a plan empty node. */
  EMPTY,
  /** a CQG node corresponding to a plan store node. */
  STORE;

  /**
   * Determine the type of a given CQG node.
   * @param node the CQG node for wich the type is required
   * @return an instance of CQGNodeType representing the type of cqgNode
   */
  public static CQGNodeType getType(CQGNode node)
  {
     // AQG nodes are virtual and are not backed by a plan node, so they are classified before the
     // cast below.
     if (node.getType() == CQGNode.AQG) 
     {
        return AQG;
     }
     
     // Any non-AQG node must be a PlanNodeCQGNodeImpl, otherwise the cast throws
     // ClassCastException. A null plan node matches no instanceof test and falls through to OTHER.
     PlanNode planNode = ((PlanNodeCQGNodeImpl) node).getPlanNode();
     
     // The first matching test wins, so the order matters whenever one plan class extends or
     // implements another. GroupByAggregateNode is tested before AggregateNode so a group-by node
     // is reported as GROUP_BY even if it is also an AggregateNode; keep the more specific types
     // above the general ones when adding entries.
     if (planNode instanceof ScanAccessNode) return ACCESS;
     if (planNode instanceof CacheNode) return CACHE;
     if (planNode instanceof CacheReferenceNodeImpl) return CACHE_REFERENCE;
     if (planNode instanceof ProjectionNode) return PROJECTION;
     if (planNode instanceof UnionNode) return UNION;
     if (planNode instanceof GroupByAggregateNode) return GROUP_BY;
     if (planNode instanceof AggregateNode) return AGGREGATION;
     if (planNode instanceof OrderByNode) return ORDER_BY;
     if (planNode instanceof OJoinNode) return FULL_OUTER_JOIN;
     if (planNode instanceof StarSemiJoinNode) return STAR_SEMI_JOIN;
     if (planNode instanceof BindAccessNode) return BIND_ACCESS;
     if (planNode instanceof BindQueryNode) return BIND_QUERY;
     if (planNode instanceof EmptyNode) return EMPTY;
     if (planNode instanceof StoreNode) return STORE;

     // Plan nodes of any class not listed above, including future node classes, land here until a
     // branch is added.
     return OTHER;
  }
}
