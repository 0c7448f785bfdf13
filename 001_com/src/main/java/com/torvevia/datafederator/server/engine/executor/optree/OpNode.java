package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Abstract node class of an op_tree, used when converting a parseTree into an executable tree
 */
public abstract class OpNode {

  /**
   * Row type this node produces, after any projection.
   */
  public abstract OpType getType();

  /**
   * generate a query plan from an op tree
   */
  public abstract QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException;

  /**
   * Closes this node and its children.
   */
  public abstract void close();

  /**
   * Writes prefix followed by "{c2, c0}" style indexes; writes nothing when columnsToRetain is
   * null.
   */
  public void appendColumnsToRetain(StringBuffer sb, String prefix, int[] columnsToRetain) {
    if (columnsToRetain != null) {
      sb.append(prefix);
      sb.append("{"); //$NON-NLS-1$
      for (int i = 0; i < columnsToRetain.length; i++) {
        int col = columnsToRetain[i];
        if (i > 0) {
          sb.append(", "); //$NON-NLS-1$
        }
        sb.append("c" + col); //$NON-NLS-1$
      }
      sb.append("}"); //$NON-NLS-1$
    }
  }

  /**
   * generate the variable names for expression trees, one group per entry of sizes.
   * 
   * @param sizes
   *          int[] sizes
   * @return String[] variableNames
   */
  public String[] getVariableNames(int[] sizes) {

    // Total number of variables across all groups, e.g. sizes {3, 2} gives 5 names: r0.c0..r0.c2,
    // r1.c0, r1.c1.
    int size = 0;
    for (int i = 0; i < sizes.length; i++)
      size += sizes[i];
    String[] variableNames = new String[size];

    int l = 0;
    for (int i = 0; i < sizes.length; i++) {
      for (int j = 0; j < sizes[i]; j++) {
        // Column numbering restarts at 0 in each group, while l runs through the flat array.
        variableNames[l++] = "r" + i + ".c" + j; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
      }
    }
    return variableNames;
  }

  /**
   * generate the variable names for expression trees.
   * 
   * @param size
   *          int sizes
   * @return String[] variableNames
   */
  public String[] getVariableNames(int size) {
    // Single-input form: names r0.c0 up to r0.c(size-1).
    String[] variableNames = new String[size];
    for (int i = 0; i < size; i++) {
      variableNames[i] = "r0.c" + i; //$NON-NLS-1$
    }
    return variableNames;
  }

  /**
   * Dumps the current nodes and its children in a string. "prefix" is prepended to the node, "indentStr" is added to the
   * prefix of each child level
   */
  public abstract void toString(StringBuffer sb, String prefix, String indentStr);
}
