/*
 * Represents a nested-loop join of two child nodes, one class covering inner, left outer, right
 * outer and full outer joins, and a cartesian product when no join expression is given. The flags
 * pick the variant: preservedOuter alone means left outer, preservedInner alone right outer, both
 * full outer, and neither an inner join. The constructor concatenates the left child's columns
 * with the right child's and projects that combined row onto columns to get the exposed type.
 * genPlan builds both children's plans and picks one of eight factory calls by variant and by
 * isSubmitable; close closes both children.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Factorize the different types of JOIN
 */
public class OpNestedLoopJoinFamily extends OpNode {
  private OpType projectedType;

  private OpNode onLeft;

  private OpNode onRight;

  private ExpressionTree eTree;

  /**
   * When true, genPlan uses the factory's submitable join variants, otherwise the executable ones.
   */
  private boolean isSubmitable;

  /**
   * Indexes into the combined left-then-right row that survive the projection.
   */
  private int[] columns;

  private boolean preservedInner = false;

  private boolean preservedOuter = false;

  /**
   * Passed unchanged to every factory call and printed by toString; nothing else here reads it.
   */
  private boolean storeOuter = false;

  public OpNestedLoopJoinFamily(OpNode onLeft, OpNode onRight, boolean preservedOuter, boolean preservedInner,
    boolean storeOuter, ExpressionTree eTree, boolean isSubmitable, int[] columns) throws LeSelectException {
    this.onLeft = onLeft;
    this.onRight = onRight;
    this.eTree = eTree;
    this.columns = columns;
    this.isSubmitable = isSubmitable;
    this.preservedInner = preservedInner;
    this.preservedOuter = preservedOuter;
    this.storeOuter = storeOuter;

    int leftlength = onLeft.getType().getColumnCount();
    int rightLength = onRight.getType().getColumnCount();
    // Combined row layout: left columns keep their indexes and right columns are shifted by
    // leftlength. With a 2-column left and a 3-column right, the row has 5 columns and right
    // column 1 lands at index 3.
    OpType type = new OpType(leftlength + rightLength);
    OpType _onLeft = onLeft.getType();
    OpType _onRight = onRight.getType();
    for (int i = 0; i < leftlength; i++) {
      type.set(i, _onLeft.getColumnType(i), _onLeft.getColumnSize(i), _onLeft.getScale(i), _onLeft.getColumnTable(i));
    }
    for (int i = 0; i < rightLength; i++) {
      type.set(i + leftlength, _onRight.getColumnType(i), _onRight.getColumnSize(i), _onRight.getScale(i),
        _onRight.getColumnTable(i));
    }
    projectedType = type.createProjectedType(columns);
  }

  public OpType getType() {
    return projectedType;
  }

  public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException {
    if (isSubmitable) {
      if (preservedOuter) {
        if (preservedInner) {
          // In every branch the left child's plan is built before the right's, because Java
          // evaluates arguments left to right.
          return qpFactory.genSubmitableFullOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory), storeOuter,
            eTree, columns);
        } else {
          return qpFactory.genSubmitableLeftOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory),
            storeOuter, eTree, columns);
        }
      } else {
        if (preservedInner) {
          return qpFactory.genSubmitableRightOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory),
            storeOuter, eTree, columns);
        } else {
          return qpFactory.genSubmitableNestedLoopJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory),
            storeOuter, eTree, columns);
        }
      }
    } else {
      if (preservedOuter) {
        if (preservedInner) {
          return qpFactory.genExecutableFullOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory), storeOuter,
            eTree, columns);
        } else {
          return qpFactory.genExecutableLeftOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory),
            storeOuter, eTree, columns);
        }
      } else {
        if (preservedInner) {
          return qpFactory.genExecutableRightOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory),
            storeOuter, eTree, columns);
        } else {
          return qpFactory.genExecutableNestedLoopJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory),
            storeOuter, eTree, columns);
        }
      }
    }
  }

  public void close() {
    onLeft.close();
    onRight.close();
  }

  public void toString(StringBuffer sb, String prefix, String indentStr) {
    String indentedPrefix = prefix + indentStr;
    if (preservedOuter) {
      if (preservedInner) {
        sb.append(prefix).append("fullouterjoin"); //$NON-NLS-1$
      } else {
        sb.append(prefix).append("leftouterjoin"); //$NON-NLS-1$
      }
    } else if (preservedInner) {
      sb.append(prefix).append("rightouterjoin"); //$NON-NLS-1$
    } else if (eTree != null) { // A "regular" join otherwise
      sb.append(prefix).append("nestedloopjoin"); //$NON-NLS-1$
    } else { // No expression tree so it's a cartesian product.
      sb.append(prefix).append("cartesianproduct"); //$NON-NLS-1$
    }
    sb.append("(\n"); //$NON-NLS-1$

    onLeft.toString(sb, indentedPrefix, indentStr);
    sb.append(",\n"); //$NON-NLS-1$
    onRight.toString(sb, indentedPrefix, indentStr);
    sb.append(",\n"); //$NON-NLS-1$

    // The join expression names left columns r0.cN and right columns r1.cN, so one name group is
    // generated per child. Sizes {2, 1} give r0.c0, r0.c1, r1.c0.
    int[] sizes = new int[2];
    sizes[0] = onLeft.getType().getColumnCount();
    sizes[1] = onRight.getType().getColumnCount();

    sb.append(indentedPrefix);
    if (eTree != null) {
      sb.append(eTree.toString(getVariableNames(sizes)));
    } else {
      sb.append("void"); //$NON-NLS-1$
    }

    sb.append(",\n"); //$NON-NLS-1$
    // storeOuter is printed as the literal true or false.
    sb.append(indentedPrefix).append(storeOuter);
    appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns); //$NON-NLS-1$
    sb.append("\n"); //$NON-NLS-1$
    sb.append(prefix + ")"); //$NON-NLS-1$
  }
}
