/*
 * Evaluate runs as a plan node that either reads rows from one input node or, when it has no
 * input, yields a single row. For each row it computes every expression tree into its result
 * holder. The output holders are the input's holders followed by one result holder per expression,
 * filtered by the columns to retain. Output sizes and scales are derived in the same layout and
 * cached on first request. Open, close and cancel are passed on to the input node when there is
 * one.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * A query plan that evaluates a list of scalar expressions.
 */
public final class Evaluate extends ExecutableNode {

   /** The list of expression trees to evaluate */
   private ExpressionTree[] eTree;
   /** The input plan */
   private ExecutableNode en;
   /**
    * has it run once when it does not have any input node ?
    */
   private boolean wasCalled;

   /**
    * Construct the scalar operator.
    * 
    * @param id the identifier,
    * @param qp the input query plan,
    * @param eTree the expression trees,
    * @param columns the columns to retain.
    * @param queryContext the query context.
    * 
    * @throws LeSelectException if an exception occurs
    */
   Evaluate(int id, QueryPlan qp, ExpressionTree[] eTree, int[] columns,
      ServerQueryContext queryContext) throws LeSelectException {
      // The base constructor creates the operator context, which setInputVariables then fills with
      // the input contexts.
      super(id, queryContext);

      this.eTree = eTree;

      int size = 0;

      if (qp != null) {

         // The input plan is cast directly, so qp must be an ExecutableNode.
         en = (ExecutableNode) qp;
         // The size is the number of input columns; expression results are placed after these.
         size = en.getOutputColumns();

         if (size == 0) {
            TraceLog.S("Error : column size empty!");
         }
         // Set the input variables
         setInputVariables(en);
         // inputVariables now holds the same holder objects as the input's outputs, so expressions
         // read the current input row without any copying.
         TraceLog.S("Input variables of size " + inputVariables.length + " created.");

      } else {
         TraceLog.S("No input plan");
         en = null;
         // With an empty array, inputVariables becomes zero-length and the node has no input
         // nodes.
         setInputVariables(new ExecutableNode[0]);
      }

      // Set the output variables
      ValueHolder[] outVars = new ValueHolder[size + eTree.length];
      // For example, 3 input columns and 2 expressions give 5 holders: indexes 0 to 2 are the
      // input holders and 3 to 4 are the expression results.
      for (int i = 0; i < size; i++)
         outVars[i] = inputVariables[i];

      // Expressions can refer only to input holders, so without an input they are connected to an
      // empty array.
      ValueHolder[] variables;
      if (en != null)
         variables = inputVariables;
      else
         variables = new ValueHolder[0];
      // But if null, the connectOutputHolders has in charge to create real
      // constant
      for (int i = 0; i < eTree.length; i++)
         outVars[size + i] = eTree[i].connectOutputHolders(variables);

      // The column indexes refer to the combined array. This call also builds the schema through
      // getOutputSizes, which needs eTree and inputVariables to be set already.
      setOutputVariables(outVars, columns);
      // With no input, a false flag makes the first nextInternal return one row.
      wasCalled = false;

   }// contructor

   /**
    * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#openInternal
    */
   public void openInternal() throws LeSelectException {

      if (en != null)
         en.open();
   }// openInternal

   /**
    * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#nextInternal
    */
   public boolean nextInternal() throws LeSelectException {
      // Without an input, the first call returns true and later calls return false, so exactly one
      // row is produced per pass.
      boolean result;
      if (en != null)
         result = en.next();// go to next
      else
         result = !wasCalled;
      // Once the input is exhausted no expression is computed; the base next() then closes this
      // node.
      if (!result) // it was the last !
         return false;

      // The expressions are computed after the input has advanced, so they see the new row's
      // values.
      for (int i = 0; i < this.eTree.length; i++) {
         eTree[i].compute();
      }
      wasCalled = true;

      return result;
   }// nextInternal

   /**
    * Clearing the flag lets an input-less pass produce its single row again.
    */
   private void reset() {
      wasCalled = false;
   }

   /**
    * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#closeInternal()
    */
   public void closeInternal() {

      if (en != null)
         en.close();
      // The flag is reset after the input is closed.
      reset();
   }// closeInternal()

   /**
    * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#cancelInternal()
    */
   public void cancelInternal() {

      if (en != null)
         en.cancel();
   }// cancelInternal

   /**
    * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#toIndentedString
    */
   protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent,
      boolean displayId) {

      // The child plan and separators are indented two spaces deeper than this node.
      final int newIndentation = indentation + 2;
      final StringBuffer indentStr = new StringBuffer();
      if (doIndent) {
         indentStr.append("\n");
         for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
            indentStr.append(" ");
      }
      final String commaStr;
      // When indenting, each separator also carries a newline and the indentation.
      if (doIndent)
         commaStr = "," + indentStr.toString();
      else
         commaStr = ", ";

      outBuffer.append(getOptreeName("evaluate", displayId));
      outBuffer.append("(");
      outBuffer.append(indentStr);
      if (en != null) {
         en.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
         outBuffer.append(commaStr);
      }

      // Input columns are named r0.c0, r0.c1 and so on when expressions are printed; with no input
      // there are no names.
      final int size;
      if (en == null)
         size = 0;
      else
         size = en.getOutputColumns();

      for (int i = 0; i < eTree.length; i++) {
         // Expressions are separated by a plain comma even in indented mode.
         if (i > 0)
            outBuffer.append(", ");
         outBuffer.append(eTree[i].toString(getVariableNames(size)));
      }

      appendColumnsToRetain(outBuffer, commaStr);

      outBuffer.append(")");
   }// toIndentedString

   /**
    * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#toDotString(StringBuffer, int)
    */
   public int toDotString(StringBuffer sb, int nodeCount) {

      int res;
      // This writes a Graphviz dot node whose label lists the expressions.
      sb.append(nodeCount).append(" [label=\"Evaluate\\n");
      int size;
      if (en == null)
         size = 0;
      else
         size = en.getOutputColumns();
      for (int i = 0; i < eTree.length; i++) {
         if (i > 0)
            sb.append(", ");
         sb.append(eTree[i].toString(getVariableNames(size)));
      }
      sb.append("\", shape=box, style=filled, peripheries=2,"
         + " color=salmon, fontcolor=black, fontname=Arial];\n");
      // The result is the next free node number. If there is an input, its subtree is numbered
      // from nodeCount + 1 and an edge is drawn to it.
      res = nodeCount + 1;
      if (en != null) {
         res = en.toDotString(sb, nodeCount + 1);
         sb.append(nodeCount).append(" -> ").append(nodeCount + 1).append(";\n");
      }
      return res;
   }// toDotString

   /**
    * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#doesConsumeMemory
    */
   protected boolean doesConsumeMemory() {
      // This node keeps no rows itself and reports what its input does.
      if (en != null)
         return en.doesConsumeMemory();
      return false;
   }

   /**
    * @see com.torvevia.datafederator.server.engine.Node#getOutputSizes
    */
   public int[] getOutputSizes() throws LeSelectException {
      // The sizes are computed once and then cached.
      if (outputSizes != null)
         return outputSizes;

      int[] inputSizes;
      int[] inputScales;
      int offset = 0;
      if (en != null) {
         // Expression k writes its size to slot offset + k, so it can look up input column sizes
         // by index. For example, input sizes {10, 4} and one expression give {10, 4, s}.
         inputSizes = new int[inputVariables.length + eTree.length];
         System.arraycopy(en.getOutputSizes(), 0, inputSizes, offset, inputVariables.length);
         inputScales = new int[inputVariables.length + eTree.length];
         System.arraycopy(en.getOutputScales(), 0, inputScales, offset, inputVariables.length);
         offset += inputVariables.length;
      }
      else {
         inputSizes = new int[eTree.length];
         inputScales = new int[eTree.length];
      }

      // In this method the expression slots of inputScales stay zero.
      for (int k = 0; k < eTree.length; k++)
         inputSizes[offset + k] = eTree[k].getOutputSize(inputSizes, inputScales);

      // The same columns are retained as for the output holders, so sizes line up with them.
      outputSizes = Node.retainColumns(inputSizes, getColumnsToRetain());

      if (TraceLog.S.wouldTrace())
         logSize(this.getClass().getName(), getOutputTypes(), outputSizes);

      return outputSizes;
   }// getOutputSizes

   /**
    * @see com.torvevia.datafederator.server.engine.Node#getOutputScales
    */
   public int[] getOutputScales() throws LeSelectException {
      // This method mirrors getOutputSizes, but it computes scales and caches them separately.
      if (outputScales != null)
         return outputScales;

      int[] inputSizes;
      int[] inputScales;
      int offset = 0;
      if (en != null) {
         inputSizes = new int[inputVariables.length + eTree.length];
         System.arraycopy(en.getOutputSizes(), 0, inputSizes, offset, inputVariables.length);
         inputScales = new int[inputVariables.length + eTree.length];
         System.arraycopy(en.getOutputScales(), 0, inputScales, offset, inputVariables.length);
         offset += inputVariables.length;
      }
      else {
         inputSizes = new int[eTree.length];
         inputScales = new int[eTree.length];
      }

      for (int k = 0; k < eTree.length; k++)
         inputScales[offset + k] = eTree[k].getOutputScale(inputSizes, inputScales);

      // The same columns are retained as for the output holders.
      outputScales = Node.retainColumns(inputScales, getColumnsToRetain());

      if (TraceLog.S.wouldTrace())
         logScale(this.getClass().getName(), getOutputTypes(), outputScales);

      return outputScales;
   }// getOutputScales

   /**
    * @see Node#getNodeType()
    */
   public int getNodeType() {
      return NodeType.EVALUATE;
   }

}// Evaluate
