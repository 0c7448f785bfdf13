/*
 * Builds a partial-distinct step over its child, keyed on the columns in columnsIndex with the
 * given collations and limited by maxDistinct, and exposes the child's row projected onto columns.
 * The constructor checks each key column against the child's column count and records its type.
 * genPlan always asks the factory for the executable variant, passing the child's plan, the keys,
 * their types, the collations, the retained columns and maxDistinct.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

public class OpPartialDistinct extends OpNode {
  private OpNode on;

  private OpType projectedType;

  private boolean isSubmitable;

  private int[] columns;

  private int[] columnsIndex;

  /**
   * Type of each key column, in the same order as columnsIndex.
   */
  private int[] conversionTypes;

  private Collation[] collations;

  /**
   * Passed to the factory and printed by toString; no range is checked here.
   */
  private int maxDistinct;

  public OpPartialDistinct(OpNode on, boolean isSubmitable, int[] columnsIndex, Collation[] collations, int[] columns,
    int maxDistinct) throws LeSelectException {
    this.on = on;
    this.isSubmitable = isSubmitable;
    this.columns = columns;
    this.columnsIndex = columnsIndex;
    this.collations = collations;
    this.maxDistinct = maxDistinct;
    this.conversionTypes = new int[columnsIndex.length];
    this.projectedType = on.getType().createProjectedType(columns);

    for (int i = 0; i < columnsIndex.length; i++) {
      int column = columnsIndex[i];
      // Only the upper bound is checked, and the child subtree is closed before throwing. With a
      // 5-column child, key column 5 fails with "Invalid column r0.c5 in distinct".
      if (column >= on.getType().getColumnCount()) {
        close();
        throw new LeSelectException("Invalid column r0.c" + column + " in distinct"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      this.conversionTypes[i] = on.getType().getColumnType(column);
    }

    // Generate an internal type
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
    return qpFactory.genExecutablePartialDistinct(on.genPlan(qpFactory), columnsIndex, conversionTypes, collations,
      columns, maxDistinct);
  }

  public void close() {
    on.close();
  }

  /**
   * Prints the keys without any direction, joined by " AND ", for example c1 AND c3.
   */
  private void appendColumnsIndex(StringBuffer sb) {
    for (int i = 0; i < columnsIndex.length; i++) {
      sb.append("c"); //$NON-NLS-1$
      sb.append(columnsIndex[i]);
      if (i < columnsIndex.length - 1) {
        sb.append(" AND "); //$NON-NLS-1$
      }
    }
  }

  public void toString(StringBuffer sb, String prefix, String indentStr) {
    String indentedPrefix = prefix + indentStr;
    sb.append(prefix + "p_distinct(\n"); //$NON-NLS-1$
    on.toString(sb, indentedPrefix, indentStr);
    sb.append(",\n"); //$NON-NLS-1$
    sb.append(indentedPrefix);
    appendColumnsIndex(sb);
    sb.append(",\n" + indentedPrefix); //$NON-NLS-1$
    // maxDistinct is printed on its own line, between the keys and the retained columns.
    sb.append(maxDistinct);
    appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns); //$NON-NLS-1$
    sb.append("\n" + prefix + ")"); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
