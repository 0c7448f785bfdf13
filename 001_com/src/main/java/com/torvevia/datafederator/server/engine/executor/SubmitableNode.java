/*
 * Base class for plan nodes whose work can be handed to a wrapper as one generated query. It keeps
 * the node's input column types and the types that remain after the optional columnsToRetain
 * projection, and checks each projection index against the input types. Subclasses build their
 * query through generateWrapperQuery, typically by combining their children's generators and
 * finishing with addProjection. getVariableNames labels columns when subclasses print expressions.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

public abstract class SubmitableNode extends Node {

   /**
    * columnTypes describes the columns before projection and columnsToRetainTypes the columns
    * after it; with no projection both fields refer to the same array.
    */
   private int[] columnTypes;
   private int[] columnsToRetainTypes;


   /**
    * These type-less constructors leave both type arrays null, so getOutputTypes returns null, and
    * getOutputType and getOutputColumns throw NullPointerException, until setOutputTypes runs.
    */
   SubmitableNode(int id, int[] columnsToRetain, ServerQueryContext queryContext) {
      super(id, columnsToRetain, queryContext);
   }

   SubmitableNode(int id, Node[] inputNodes, int[] columnsToRetain, ServerQueryContext queryContext) {
      super(id, inputNodes, columnsToRetain, queryContext);
   }

   SubmitableNode(int id, Node inputNode, int[] columnsToRetain, ServerQueryContext queryContext) {
      this(id, new Node[] { inputNode }, columnsToRetain, queryContext);
   }

   /**
    * For example columnTypes {4,12,8} with columnsToRetain {2,0} gives output types {8,4}, while
    * an index of -1 or 3 throws LeSelectInternalException; a null columnsToRetain keeps every
    * column in order, and an empty one keeps none.
    */
   SubmitableNode(int id, int[] columnTypes, int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException {
      super(id, columnsToRetain, queryContext);
      this.columnTypes = columnTypes;
      if (columnsToRetain == null) {
         columnsToRetainTypes = columnTypes;
      } else {
         columnsToRetainTypes = new int[columnsToRetain.length];
         for (int i = 0; i < columnsToRetain.length; i++) {
            int idx = columnsToRetain[i];
            if (idx < 0 || idx >= columnTypes.length) {
               throw new LeSelectInternalException("Internal error: project index " + idx);
            }
            columnsToRetainTypes[i] = columnTypes[columnsToRetain[i]];
         }
      }
   }

   SubmitableNode(int id, Node[] inputNodes, int[] columnTypes, int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException {
      super(id, inputNodes, columnsToRetain, queryContext);
      this.columnTypes = columnTypes;
      if (columnsToRetain == null) {
         columnsToRetainTypes = columnTypes;
      } else {
         columnsToRetainTypes = new int[columnsToRetain.length];
         for (int i = 0; i < columnsToRetain.length; i++) {
            int idx = columnsToRetain[i];
            if (idx < 0 || idx >= columnTypes.length) {
               throw new LeSelectInternalException("Internal error: project index " + idx);
            }
            columnsToRetainTypes[i] = columnTypes[columnsToRetain[i]];
         }
      }
   }

   SubmitableNode(int id, Node inputNode, int[] columnTypes, int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException {
      this(id, new Node[] { inputNode }, columnTypes, columnsToRetain, queryContext);
   }


   protected int[] getInputColumnTypes() {
      return columnTypes;
   }


   public int getOutputType(int i) {
      return columnsToRetainTypes[i];
   }


   public int[] getOutputTypes() {
      return columnsToRetainTypes;
   }


   protected int getOutputColumns() {
      return columnsToRetainTypes.length;
   }


   /**
    * Replaces the input types and recomputes the projected types with the same checks as the
    * constructors; a bad index throws after columnTypes has already been replaced.
    */
   protected void setOutputTypes(int[] types, int[] columnsToRetain) throws LeSelectInternalException {
      this.columnTypes = types;
      if (columnsToRetain == null) {
         columnsToRetainTypes = columnTypes;
      } else {
         columnsToRetainTypes = new int[columnsToRetain.length];
         for (int i = 0; i < columnsToRetain.length; i++) {
            int idx = columnsToRetain[i];
            if (idx < 0 || idx >= columnTypes.length) {
               throw new LeSelectInternalException("Internal error: project index " + idx);
            }
            columnsToRetainTypes[i] = columnTypes[columnsToRetain[i]];
         }
      }
   }


   protected WrapperQueryGenerator addProjection(WrapperQueryGenerator g) throws LeSelectException {
      int[] columnsToRetain = getColumnsToRetain();
      // A null columnsToRetain keeps every column, so the generator is returned unchanged;
      // otherwise project is called on g and g itself is returned.
      if (columnsToRetain != null) {
         g.project(columnsToRetain);
      }
      return g;
   }


   public abstract WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException;


   /**
    * Columns are named by input and position as rN.cM; for example sizes {2,1} give r0.c0, r0.c1,
    * r1.c0, and the array length is the sum of all sizes.
    */
   protected String[] getVariableNames(int[] sizes) {
      int size = 0;
      for (int i = 0; i < sizes.length; i++) {
         size += sizes[i];
      }

      String[] variableNames = new String[size];

      int l = 0;
      for (int i = 0; i < sizes.length; i++) {
         for (int j = 0; j < sizes[i]; j++) {
            variableNames[l++] = "r" + i + ".c" + j;
         }
      }
      return variableNames;
   }


   /**
    * This single-input form gives r0.c0, r0.c1, r0.c2 for size 3, the same names as the first
    * input of the array form.
    */
   protected String[] getVariableNames(int size) {
      String[] variableNames = new String[size];
      for (int i = 0; i < size; i++) {
         variableNames[i] = "r0.c" + i;
      }
      return variableNames;
   }


   protected boolean doesConsumeMemory() {
      return false;
   }


   public int getNodeType() {
      return NodeType.SUBMITABE_NODE;
   }
}
