/*
 * Describes a plan leaf that sends a native SELECT text, with its bound constant parameters,
 * straight to a wrapper and reports the result's column metadata. Per-column names, sizes and
 * scales are stored next to the types that SubmitableNode keeps, and SubmitableNode also applies
 * the optional projection to those types. generateWrapperQuery hands the text, parameters, names
 * and input types to a new WrapperQueryGenerator. toIndentedString renders the node for an
 * operator-tree dump. getOutputSizes and getOutputScales project sizes and scales in the same way
 * and cache their first result.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.util.ParameterizedString;
import com.torvevia.datafederator.server.engine.executor.expressions.ConstantNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.List;

public class SubmitableNativeSelectQuery extends SubmitableNode {
   /**
    * The query is kept as a ParameterizedString, and its plain text is read back with
    * getUnParsedString only for display.
    */
   private ParameterizedString nativeQuery;
   private List<ConstantNode> bindingParameters;
   private String[] columnNames;
   private int[] columnSizes;
   private int[] columnScales;

   /**
    * columnNames, columnTypes, columnSizes and columnScales describe the same input columns by
    * position; columnsToRetain indexes into them, and the super call rejects any index outside
    * columnTypes with LeSelectInternalException.
    */
   SubmitableNativeSelectQuery(int id, String nativeQuery, List<ConstantNode> bindingParameters, String[] columnNames, int[] columnTypes,
       int[] columnSizes, int[] columnScales, int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException {
      super(id, columnTypes, columnsToRetain, queryContext);

      this.columnNames = columnNames;
      this.columnSizes = columnSizes;
      this.columnScales = columnScales;
      this.nativeQuery = new ParameterizedString(nativeQuery);
      this.bindingParameters = bindingParameters;
   }

   public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
      return new WrapperQueryGenerator(wrapperReference, wqc, nativeQuery, bindingParameters, columnNames, getInputColumnTypes(), queryContext);
   }

   protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
      int askForIndentation = indentation + 2;
      StringBuffer indentStr = new StringBuffer();
      if (doIndent) {
         indentStr.append("\n");
         for (int indexSpaces = askForIndentation; indexSpaces > 0; indexSpaces--) {
            indentStr.append(" ");
         }
      }

      String commaStr;
      if (doIndent) {
         commaStr = "," + indentStr.toString();
      } else {
         commaStr = ", ";
      }

      outBuffer.append(getOptreeName("nativeSelectQuery", displayId));
      // Output shape is nativeSelectQuery("text", {{type,size,scale} {type,size,scale}}, {param,
      // param}), and the parameter block is left out when the list is null or empty.
      outBuffer.append("(\"");
      // Escape any double quotes
      outBuffer.append(Util.doEscapeDoubleQuoted(nativeQuery.getUnParsedString()));
      outBuffer.append("\", ");

      // Add the column spec
      outBuffer.append("{");
      outBuffer.append("{");
      // Types, sizes and scales are all read by input column index, so the three arrays line up
      // at the same index i even with a projection.
      outBuffer.append(getInputColumnTypes()[0]);
      outBuffer.append(',');
      outBuffer.append(columnSizes[0]);
      outBuffer.append(',');
      outBuffer.append(columnScales[0]);
      outBuffer.append('}');
      // The loop count comes from columnSizes, so the type and scale arrays must be at least as
      // long; for example types {12,4}, sizes {10,4} and scales {0,0} print {{12,10,0} {4,4,0}}.
      for (int i = 1; i < columnSizes.length; i++) {
         outBuffer.append(" {");
         outBuffer.append(getInputColumnTypes()[i]);
         outBuffer.append(',');
         outBuffer.append(columnSizes[i]);
         outBuffer.append(',');
         outBuffer.append(columnScales[i]);
         outBuffer.append('}');
      }
      outBuffer.append("}");

      // Add the parameters
      if (bindingParameters != null && bindingParameters.size() > 0) {
         outBuffer.append(", {");
         outBuffer.append(getOpTreeString(bindingParameters.get(0)));
         for (int i=1; i<bindingParameters.size(); i++) {
            outBuffer.append(", ");
            outBuffer.append(getOpTreeString(bindingParameters.get(i)));
         }
         outBuffer.append("}");
      }

      outBuffer.append(")");
   }


   /**
    * Convert the constant node to a string for an opTree.
    */
   private String getOpTreeString(ConstantNode constant) {
      // Strings go in single quotes with embedded single quotes escaped, timestamp, time and date
      // values use the JDBC escape form such as {d'...'}, a NULL-typed constant prints as the NULL
      // type name, a colon and its value, and any other type prints its bare stringValue.
      switch (constant.getOutputType()) {
      case WrapperTypes.STRING:
         return "'" + Util.doEscapeSimpleQuoted(constant.stringValue()) + "'";

      case WrapperTypes.TIMESTAMP:
         return "{ts'" + constant.stringValue() + "'}";

      case WrapperTypes.TIME:
         return "{t'" + constant.stringValue() + "'}";

      case WrapperTypes.DATE:
         return "{d'" + constant.stringValue() + "'}";

      case WrapperTypes.NULL:
         return WrapperTypes.typeName(WrapperTypes.NULL) + ":" + constant.stringValue();

      default:
         return constant.stringValue();
      }
   }

   public int toDotString(StringBuffer sb, int nodeCount) {
      throw new LeSelectFatalError("Not implemented");
   }

   /**
    * The sizes are computed once: they are projected through getColumnsToRetain with retainColumns
    * and stored in the inherited outputSizes field, so later calls return that same array, and
    * logSize runs only when tracing is on.
    */
   public int[] getOutputSizes() throws LeSelectException {
      if (this.outputSizes != null) {
         return this.outputSizes;
      }

      this.outputSizes = retainColumns(this.columnSizes, getColumnsToRetain());
      if (TraceLog.S.wouldTrace()) {
         logSize(this.getClass().getName(), this.getOutputTypes(), this.outputSizes);
      }
      return this.outputSizes;
   }

   public int[] getOutputScales() throws LeSelectException {
      if (this.outputScales != null) {
         return this.outputScales;
      }

      // Uses the same caching as getOutputSizes, applied to scales; columnScales is indexed by
      // input column just as columnSizes is.
      this.outputScales = retainColumns(this.columnScales, getColumnsToRetain());
      if (TraceLog.S.wouldTrace()) {
         logScale(this.getClass().getName(), this.getOutputTypes(), this.outputScales);
      }
      return this.outputScales;
   }
}
