package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class SubmitableOrderBy extends SubmitableNode {
   private SubmitableNode plan;
   /**
    * columnsIndex and columnsOrder are parallel arrays: entry i names a child output column and
    * whether it sorts ascending (true) or descending (false).
    */
   private int[] columnsIndex;
   private boolean[] columnsOrder;
   private int columnCount;


   public SubmitableOrderBy(int id, QueryPlan qp, int[] columnsIndex, boolean[] columnsOrder, int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException {
      // The child is cast to SubmitableNode, and its output types become this node's input types,
      // so columnsToRetain indexes the child's columns.
      super(id, (SubmitableNode) qp, ((SubmitableNode) qp).getOutputTypes(), columnsToRetain, queryContext);
      this.plan = (SubmitableNode) qp;
      this.columnsIndex = columnsIndex;
      this.columnsOrder = columnsOrder;

      columnCount = plan.getOutputTypes().length;
   }

   public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
      WrapperQueryGenerator g = plan.generateWrapperQuery(wrapperReference, wqc);
      // The sort clause is set on the child's generator with child column indexes before
      // addProjection runs.
      g.setOrderByClause(columnsIndex, columnsOrder);
      return addProjection(g);
   }

   final protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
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

      outBuffer.append(getOptreeName("orderby", displayId));
      outBuffer.append("(");
      outBuffer.append(indentStr);
      plan.toIndentedString(outBuffer, askForIndentation, doIndent, displayId);
      outBuffer.append(commaStr);
      int size = plan.getOutputTypes().length;
      String[] varNames = getVariableNames(size);
      // For example columnsIndex {2,0} with columnsOrder {true,false} prints r0.c2 ASC AND r0.c0
      // DESC, and an empty key list prints no keys between the separators.
      for (int i = 0; i < columnsIndex.length; i++) {
         if (i > 0) {
            outBuffer.append(" AND ");
         }
         outBuffer.append(varNames[columnsIndex[i]]);
         outBuffer.append(" ");
         if (columnsOrder[i]) {
            outBuffer.append("ASC");
         } else {
            outBuffer.append("DESC");
         }
      }

      // Display how many column we keep
      appendColumnsToRetain(outBuffer, commaStr);

      outBuffer.append(")");
   }


   @Override
   public int toDotString(StringBuffer sb, int nodeCount) {
      sb.append(nodeCount + " [label=\"OrderBy\\n");

      for (int i = 0; i < this.columnsIndex.length; i++) {
         if (i > 0) {
            sb.append(" AND ");
         }
         // The graph label uses the shorter cN form, so the same keys appear as c2 ASC AND c0
         // DESC.
         sb.append("c" + this.columnsIndex[i]);
         sb.append(" ");
         if (columnsOrder[i]) {
            sb.append("ASC");
         } else {
            sb.append("DESC");
         }
      }
      sb.append("\",  shape=box, style=filled,  peripheries=2,  color=gray,  " + "fontcolor=black, fontname=Arial];\n");
      // The single child is numbered nodeCount + 1, and its return value, the next free number, is
      // passed up unchanged.
      int afterChild = this.plan.toDotString(sb, nodeCount + 1);
      sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");
      return afterChild;
   }

}
