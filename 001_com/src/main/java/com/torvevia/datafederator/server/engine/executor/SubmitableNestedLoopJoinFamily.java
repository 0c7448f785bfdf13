package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class SubmitableNestedLoopJoinFamily extends SubmitableNode {
   private SubmitableNode leftPlan;
   private SubmitableNode rightPlan;
   private ExpressionTree eTree;
   private int leftColumnCount;
   private boolean storeLeft = false;
   private int ojType = -1; // join type: 5 is an inner join, other values are outer joins


   /**
    * Joins the two type arrays end to end; for example left {4,12} and right {8} give {4,12,8}, so
    * right column j sits at index left length + j.
    */
   private static int[] concatTypes(int[] lt, int[] rt) {
      int[] ht = new int[lt.length + rt.length];
      for (int i = 0; i < lt.length; i++) {
         ht[i] = lt[i];
      }
      int offset = lt.length;
      for (int i = 0; i < rt.length; i++) {
         ht[i + offset] = rt[i];
      }
      return ht;
   }

   SubmitableNestedLoopJoinFamily(int id, QueryPlan leftPlan, QueryPlan rightPlan, boolean storeLeft, ExpressionTree eTree, int[] columnsToRetain, int joinType, ServerQueryContext queryContext) throws LeSelectException {
      // Both plans are cast to SubmitableNode, so a plan of another kind fails here with
      // ClassCastException before any field is set; columnsToRetain is checked against the
      // combined types.
      super(id, new SubmitableNode[] { (SubmitableNode) leftPlan, (SubmitableNode) rightPlan }, concatTypes(((SubmitableNode) leftPlan).getOutputTypes(), ((SubmitableNode) rightPlan).getOutputTypes()), columnsToRetain, queryContext);
      this.leftPlan = (SubmitableNode) leftPlan;
      this.rightPlan = (SubmitableNode) rightPlan;
      this.eTree = eTree;
      this.ojType = joinType;

      leftColumnCount = this.leftPlan.getOutputTypes().length;
   }

   public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
      // Both child generators are built first, left then right, and only the combined join
      // generator receives the condition and the projection.
      WrapperQueryGenerator gl = leftPlan.generateWrapperQuery(wrapperReference, wqc);
      WrapperQueryGenerator gr = rightPlan.generateWrapperQuery(wrapperReference, wqc);
      WrapperQueryGenerator g = null;
      if (ojType == OuterJoinNode.NO_OUTER_JOIN) {
         g = WrapperQueryGenerator.join(wrapperReference, gl, gr, wqc, queryContext);
      } else { // outer joins
         g = WrapperQueryGenerator.outerJoin(wrapperReference, gl, gr, ojType, wqc, queryContext);
      }
      // The condition is routed by join type: an inner join replaces g with the generator that
      // addCondition returns, while an outer join attaches the condition to g itself with
      // setOnCondition.
      if (eTree != null) {
         if (ojType == OuterJoinNode.NO_OUTER_JOIN) {
            g = g.addCondition(eTree, wqc);
         } else { // outer joins
            g.setOnCondition(eTree, wqc);
         }
      }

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

      // An inner join with no condition is shown as a cartesian product, and a join type outside
      // these four cases appends no operator name at all.
      switch (ojType) {
      case OuterJoinNode.NO_OUTER_JOIN:
         if (eTree == null) {
            outBuffer.append(getOptreeName("cartesianproduct", displayId));
         } else {
            outBuffer.append(getOptreeName("nestedloopjoin", displayId));
         }
         break;
      case OuterJoinNode.LEFT_OUTER_JOIN:
         outBuffer.append(getOptreeName("leftouterjoin", displayId));
         break;
      case OuterJoinNode.RIGHT_OUTER_JOIN:
         outBuffer.append(getOptreeName("rightouterjoin", displayId));
         break;
      case OuterJoinNode.FULL_OUTER_JOIN:
         outBuffer.append(getOptreeName("fullouterjoin", displayId));
         break;
      }

      outBuffer.append("(");
      outBuffer.append(indentStr);
      leftPlan.toIndentedString(outBuffer, askForIndentation, doIndent, displayId);
      outBuffer.append(commaStr);
      rightPlan.toIndentedString(outBuffer, askForIndentation, doIndent, displayId);
      outBuffer.append(commaStr);
      int[] sizes = new int[2];
      sizes[0] = leftPlan.getOutputTypes().length;
      sizes[1] = rightPlan.getOutputTypes().length;
      // Left columns are named r0.cN and right columns r1.cN, so a left child with 2 columns and a
      // right child with 1 give r0.c0, r0.c1, r1.c0; with no condition the word void is printed.
      if (eTree != null) {
         outBuffer.append(eTree.toString(getVariableNames(sizes)));
      } else {
         outBuffer.append("void");
      }
      outBuffer.append(commaStr);
      outBuffer.append(storeLeft);

      // Display how many column we keep
      appendColumnsToRetain(outBuffer, commaStr);

      outBuffer.append(")");
   }

   @Override
   public int toDotString(StringBuffer sb, int nodeCount) {
      sb.append(nodeCount).append("  [label=\"NestedLoopJoinFamily\\n");

      int[] sizes = new int[2];
      sizes[0] = leftPlan.getOutputTypes().length;
      sizes[1] = rightPlan.getOutputTypes().length;
      StringBuffer aux = new StringBuffer();
      if (eTree != null) {
         aux.append(eTree.toString(getVariableNames(sizes)));
      } else {
         aux.append("void");
      }

      String saux = new String(aux);
      // The label is split into lines of 30 characters: a 65-character condition gives 65/30+1 = 3
      // chunks covering 0-30, 30-60 and 60-65, and a length that is an exact multiple of 30 ends
      // with an empty chunk.
      for (int i = 0; i < (saux.length() / 30) + 1; i++) {
         int n1 = saux.length();
         int n2 = (i + 1) * 30;
         int n = n1 < n2 ? n1 : n2;
         sb.append(saux.substring(30 * i, n) + "\\n");
      }

      sb.append("\", shape=diamond, color=orchid, style=filled,");
      sb.append(" peripheries=2, distortion=0.4, fontcolor=white,");
      sb.append(" fontname=Arial];\n");
      // Node numbers are handed out depth first: the left child starts at nodeCount + 1, the right
      // child starts at the number the left child returns, and the right child's return value is
      // passed up as the next free number, with each edge running from this node to a child's
      // first number.
      int afterLeft = leftPlan.toDotString(sb, nodeCount + 1);
      sb.append(nodeCount).append(" -> ").append(nodeCount + 1).append(";\n");
      int afterRight = rightPlan.toDotString(sb, afterLeft);
      sb.append(nodeCount).append(" -> ").append(afterLeft).append(";\n");
      return afterRight;
   }
}
