/*
 * Describes a plan leaf that carries a native update statement as plain text for a wrapper, with
 * no bound parameters, sizes or scales. Column types pass through SubmitableNode, which applies
 * the optional projection. generateWrapperQuery hands the text, names and input types to a new
 * WrapperQueryGenerator, and toIndentedString renders the node for an operator-tree dump.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.util.Util;

public class SubmitableNativeUpdateQuery extends SubmitableNode {
   private String nativeQuery;
   private String[] columnNames;

   SubmitableNativeUpdateQuery(int id, String nativeQuery, String[] columnNames, int[] columnTypes, int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException {
      super(id, columnTypes, columnsToRetain, queryContext);

      this.columnNames = columnNames;
      this.nativeQuery = nativeQuery;
   }

   public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
      return new WrapperQueryGenerator(wrapperReference, wqc, nativeQuery, columnNames, getInputColumnTypes(), queryContext);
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

      // Output shape is nativeUpdateQuery(, then the indent string, then the double-quoted text,
      // then the retained-column part that appendColumnsToRetain writes with commaStr as its
      // separator, then ); with doIndent false the indent string is empty, so the text follows the
      // parenthesis directly.
      outBuffer.append(getOptreeName("nativeUpdateQuery", displayId));
      outBuffer.append("(");
      outBuffer.append(indentStr);
      outBuffer.append("\"");
      // Escape any double quotes
      outBuffer.append(Util.doEscapeDoubleQuoted(nativeQuery));
      outBuffer.append("\"");
      appendColumnsToRetain(outBuffer, commaStr);
      outBuffer.append(")");
   }

   public int toDotString(StringBuffer sb, int nodeCount) {
      throw new LeSelectFatalError("Not implemented");
   }

}
