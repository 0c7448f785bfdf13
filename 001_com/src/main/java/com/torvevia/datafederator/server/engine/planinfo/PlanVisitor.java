package com.torvevia.datafederator.server.engine.planinfo;

import com.torvevia.datafederator.server.engine.planinfo.operator.AggregationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.BindJoinOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CacheOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CacheReferenceOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CalculationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.FullOuterJoinOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.GenericOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.GroupByAggregationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.OrderByOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.SourceQueryOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.StarSemiJoinOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.UnionOp;

/**
 * Base of the Visitor pattern. Defines a visit method for each plan element.
 */
public interface PlanVisitor {

  /**
   * @param op the operation to visit
   */
  void visit(GenericOp op);

  /**
   * @param op the operation to visit
   */
  void visit(CacheOp op);

  /**
   * @param op the operation to visit
   */
  void visit(CacheReferenceOp op);

  /**
   * @param op the operation to visit
   */
  void visit(UnionOp op);

  /**
   * @param op the operation to visit
   */
  void visit(SourceQueryOp op);

  /**
   * @param op the operation to visit
   */
  void visit(AggregationOp op);

  /**
   * @param op the operation to visit
   */
  void visit(GroupByAggregationOp op);

  /**
   * @param op the operation to visit
   */
  void visit(StarSemiJoinOp op);

  /**
   * @param op the operation to visit
   */
  void visit(FullOuterJoinOp op);

  /**
   * @param op the operation to visit
   */
  void visit(BindJoinOp op);

  /**
   * @param op the operation to visit
   */
  void visit(CalculationOp op);

  /**
   * @param op the operation to visit
   */
  void visit(OrderByOp op);

}
