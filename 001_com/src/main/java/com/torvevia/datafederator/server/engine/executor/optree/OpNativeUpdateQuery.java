/*
 * Represents a pass-through update statement whose result is a single integer column named
 * UPDATE_COUNT. The constructor builds that one-column type, then derives the type it exposes by
 * projecting it onto columnsToRetain. genPlan passes the query, the column name, the unprojected
 * column types and the retained-column list to the plan factory.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

public class OpNativeUpdateQuery extends OpNode {
  private int[] columnsToRetain;

  private OpType type;

  private OpType plainType;

  private String nativeQuery;

  /**
   * Holds exactly one name, set in the constructor.
   */
  String[] columnNames;

  OpNativeUpdateQuery(QuerySession session, String nativeQuery, int[] columnsToRetain) throws LeSelectException {
    TraceLog.S("Creating OpExecuteNative"); //$NON-NLS-1$
    this.columnsToRetain = columnsToRetain;
    this.nativeQuery = nativeQuery;

    try {
      // Lets build up the type returned by the update
      // Our estimate if for 1 result only.
      int cCount = 1;
      // The result is assumed to have exactly one column, the update count.
      columnNames = new String[cCount];

      plainType = new OpType(cCount);
      plainType.set(0, // col number
          1, // datatype
          LSJdbcHelper.wrapperTypeColumnSize(WrapperTypes.INTEGER, -1), // size
          LSJdbcHelper.wrapperTypeScale(WrapperTypes.INTEGER, -1), // scale
          null);
      columnNames[0] = "UPDATE_COUNT"; //$NON-NLS-1$

      // getType exposes this projected type, while genPlan passes the unprojected types from
      // plainType together with columnsToRetain.
      type = plainType.createProjectedType(columnsToRetain);
    } catch (com.torvevia.datafederator.server.legacycore.LeSelectException e) {
      close();
      throw e;
    }
  }

  public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException {
    return qpFactory.genSubmitableNativeUpdateQuery(nativeQuery, columnNames, plainType.getAllTypes(), columnsToRetain);
  }

  public OpType getType() {
    return this.type;
  }

  public void close() {
    // Nothing to do
  }

  public void toString(StringBuffer sb, String prefix, String indentStr) {
    sb.append(prefix);
    sb.append("nativeUpdateQuery("); //$NON-NLS-1$
    sb.append("\""); //$NON-NLS-1$
    // The query text is escaped before it is wrapped in double quotes.
    sb.append(Util.doEscapeDoubleQuoted(nativeQuery));
    sb.append("\""); //$NON-NLS-1$
    appendColumnsToRetain(sb, ", ", columnsToRetain); //$NON-NLS-1$
    sb.append(")"); //$NON-NLS-1$
  }
}
