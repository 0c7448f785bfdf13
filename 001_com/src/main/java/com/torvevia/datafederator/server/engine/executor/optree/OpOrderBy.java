/*
 * Sorts its child's rows on one or more columns, each ascending or descending, and exposes the
 * child's row projected onto columns. The constructor checks every sort column against the child's
 * column count and records each one's type. The executable plan receives those types and the
 * collations, while the submitable plan gets only the sort indexes, directions and retained
 * columns.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

public class OpOrderBy extends OpNode {
  private OpNode on;

  private OpType projectedType;

  private boolean isSubmitable;

  private int[] columns;

  private int[] columnsIndex;

  /**
   * Parallel to columnsIndex: true means ascending, false descending.
   */
  private boolean[] columnsOrder;

  private Collation[] collations;

  /**
   * Type of each sort column, read from the child at the index given by the same position in
   * columnsIndex.
   */
  private int[] conversionTypes;

  public OpOrderBy(OpNode on, boolean isSubmitable, int[] columnsIndex, Collation[] collations, boolean[] columnsOrder,
    int[] columns) throws LeSelectException {
    this.on = on;
    this.isSubmitable = isSubmitable;
    this.columns = columns;
    this.columnsIndex = columnsIndex;
    this.columnsOrder = columnsOrder;
    this.conversionTypes = new int[columnsIndex.length];
    this.collations = collations;
    this.projectedType = on.getType().createProjectedType(columns);

    for (int i = 0; i < columnsIndex.length; i++) {
      int column = columnsIndex[i];
      // Only the upper bound is checked. On failure the child subtree is closed before throwing,
      // because the constructor does not complete and so this node is never returned to be closed.
      // With a 3-column child, sort column 3 fails with "Invalid column r0.c3 in orderby".
      if (column >= on.getType().getColumnCount()) {
        close();
        throw new LeSelectException("Invalid column r0.c" + column + " in orderby"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      this.conversionTypes[i] = on.getType().getColumnType(column);
    }

    // Generate a internal type
    int oc = on.getType().getColumnCount();
    OpType type = new OpType(oc);
    OpType onType = on.getType();
    for (int i = 0; i < oc; i++) {
      type.set(i, onType.getColumnType(i), onType.getColumnSize(i), onType.getScale(i), onType.getColumnTable(i));
    }
  }

  public OpType getType() {
    return projectedType;
  }

  public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException {
    if (isSubmitable) {
      return qpFactory.genSubmitableOrderBy(on.genPlan(qpFactory), columnsIndex, columnsOrder, columns);
    } else {
      return qpFactory.genExecutableOrderBy(on.genPlan(qpFactory), columnsIndex, columnsOrder, conversionTypes,
        collations, columns);
    }
  }

  public void close() {
    on.close();
  }

  /**
   * Prints the sort keys joined by " AND ", for example c2 ASC AND c0 DESC.
   */
  private void appendColumnsIndex(StringBuffer sb) {
    for (int i = 0; i < columnsIndex.length; i++) {
      sb.append("c"); //$NON-NLS-1$
      sb.append(columnsIndex[i]);
      sb.append(" "); //$NON-NLS-1$
      if (this.columnsOrder[i]) {
        sb.append("ASC"); //$NON-NLS-1$
      } else {
        sb.append("DESC"); //$NON-NLS-1$
      }
      if (i < columnsIndex.length - 1) {
        sb.append(" AND "); //$NON-NLS-1$
      }
    }
  }

  public void toString(StringBuffer sb, String prefix, String indentStr) {
    String indentedPrefix = prefix + indentStr;
    sb.append(prefix + "orderby(\n"); //$NON-NLS-1$
    on.toString(sb, indentedPrefix, indentStr);
    sb.append(",\n"); //$NON-NLS-1$
    sb.append(indentedPrefix);
    appendColumnsIndex(sb);
    appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns); //$NON-NLS-1$
    sb.append("\n" + prefix + ")"); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
