/*
 * Wraps a query string that is sent through as written, together with constant bind values and the
 * result layout the caller declares for it. The constructor copies each column's type, size and
 * scale out of the given OpType into parallel arrays and names the columns c0, c1, and so on.
 * genPlan hands those arrays, the query and the constants to the plan factory. getType returns the
 * given OpType unchanged, so the declared layout must match what the query really yields. toString
 * renders the query, the per-column metadata and the bound constants as text.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.executor.expressions.ConstantNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

public class OpNativeSelectQuery extends OpNode {
  private String nativeQuery;

  /**
   * Constant values bound to the query's parameters, passed on to the plan in list order; may be
   * null or empty when the query takes none.
   */
  private List<ConstantNode> bindingParameters;

  private String[] columnNames;

  private int[] columnTypes;

  private int[] columnSizes;

  private int[] columnScales;

  private OpType opType;

  OpNativeSelectQuery(QuerySession session, String nativeQueryString, List<ConstantNode> bindingParameters,
      OpType opType) throws LeSelectException {
    TraceLog.S("Creating OpNativeSelectQuery"); //$NON-NLS-1$
    this.nativeQuery = nativeQueryString;
    this.bindingParameters = bindingParameters;
    this.opType = opType;
    // The four column arrays share this length and index, so entry i in each array describes the
    // same result column.
    int columnCount = opType.getColumnCount();
    this.columnNames = new String[columnCount];
    this.columnTypes = new int[columnCount];
    this.columnSizes = new int[columnCount];
    this.columnScales = new int[columnCount];
    for (int i = 0; i < columnCount; i++) {
      // Synthetic positional names: a three-column result gets c0, c1 and c2.
      this.columnNames[i] = "c" + i; //$NON-NLS-1$
      this.columnTypes[i] = opType.getColumnType(i);
      this.columnSizes[i] = opType.getColumnSize(i);
      this.columnScales[i] = opType.getScale(i);
    }
  }

  public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException {
    // Stays null rather than becoming an empty list when there are no constants, so the factory
    // receives null for a query without bind values.
    List<ExpressionNode> executorParameters = null;
    if (bindingParameters != null && bindingParameters.size() > 0) {
      // The constants are copied into a new list because a List<ConstantNode> cannot be passed
      // where a List<ExpressionNode> is expected.
      executorParameters = new ArrayList<ExpressionNode>(bindingParameters.size());
      for (int i = 0; i < bindingParameters.size(); i++) {
        ConstantNode constant = bindingParameters.get(i);
        executorParameters.add(constant);
      }
    }
    return qpFactory.genSubmitableNativeSelectQuery(nativeQuery, executorParameters, columnNames, columnTypes,
        columnSizes, columnScales, null);
  }

  public OpType getType() {
    return this.opType;
  }

  public void close() {
    // Nothing to do
  }

  public void toString(StringBuffer sb, String prefix, String indentStr) {
    String indentedPrefix = prefix + indentStr;

    sb.append(prefix);
    sb.append("nativeSelectQuery('"); //$NON-NLS-1$
    // The query text is escaped before it is wrapped in single quotes.
    sb.append(Util.doEscapeSimpleQuoted(nativeQuery));
    sb.append("', "); //$NON-NLS-1$
    sb.append(prefix).append(indentedPrefix).append("{"); //$NON-NLS-1$
    for (int i = 0; i < this.opType.getColumnCount(); i++) {
      sb.append(prefix).append(indentedPrefix).append("{"); //$NON-NLS-1$
      sb.append(prefix).append(indentedPrefix);
      sb.append(opType.getColumnType(i));
      sb.append(prefix).append(indentedPrefix).append(","); //$NON-NLS-1$
      sb.append(prefix).append(indentedPrefix);
      sb.append(opType.getColumnSize(i));
      sb.append(prefix).append(indentedPrefix).append(","); //$NON-NLS-1$
      sb.append(prefix).append(indentedPrefix);
      sb.append(opType.getScale(i));
      sb.append(prefix).append(indentedPrefix).append("}"); //$NON-NLS-1$
    }
    sb.append("}"); //$NON-NLS-1$
    // The constants block is written only when there is at least one constant; the first is
    // appended bare and each later one after ", ".
    if (bindingParameters != null && bindingParameters.size() > 0) {
      sb.append(", {"); //$NON-NLS-1$
      sb.append(getOpTreeString(bindingParameters.get(0)));
      for (int i = 1; i < bindingParameters.size(); i++) {
        sb.append(", ").append(getOpTreeString(bindingParameters.get(i))); //$NON-NLS-1$
      }
      sb.append("}"); //$NON-NLS-1$
    }
    sb.append(prefix).append(indentedPrefix).append("}"); //$NON-NLS-1$
    sb.append(")"); //$NON-NLS-1$
  }

  /**
   * Renders a constant as literal text chosen by its output type: strings are escaped and
   * single-quoted, timestamp, time and date values go inside {ts'...'}, {t'...'} and {d'...'}, a
   * NULL-typed constant gets its type name and a colon prepended, and any other type yields its
   * plain string value. For example, a STRING constant holding abc becomes 'abc'.
   */
  private String getOpTreeString(ConstantNode constant) {
    switch (constant.getOutputType()) {
    // special case, need to quote, and escape values
      case WrapperTypes.STRING:
        return "'" + Util.doEscapeSimpleQuoted(constant.stringValue()) + "'"; //$NON-NLS-1$ //$NON-NLS-2$
      // Need to include timestamp quotes
      case WrapperTypes.TIMESTAMP:
        return "{ts'" + constant.stringValue() + "'}"; //$NON-NLS-1$ //$NON-NLS-2$
      case WrapperTypes.TIME:
        return "{t'" + constant.stringValue() + "'}"; //$NON-NLS-1$ //$NON-NLS-2$
      case WrapperTypes.DATE:
        return "{d'" + constant.stringValue() + "'}"; //$NON-NLS-1$ //$NON-NLS-2$
      case WrapperTypes.NULL:
        return WrapperTypes.typeName(WrapperTypes.NULL) + ":" //$NON-NLS-1$
            + constant.stringValue();
      default:
        return constant.stringValue();
    }
  }
}
