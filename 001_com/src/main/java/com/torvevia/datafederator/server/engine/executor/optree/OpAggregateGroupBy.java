package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

/**
 * Operator tree node that corresponds to the "AGGREGATE" operator.
 */
public class OpAggregateGroupBy extends OpNode
{

   ///////////////////////////////////////////////////////////////////////////////
   // Public methods
   ///////////////////////////////////////////////////////////////////////////////

   /**
    * Creates an aggregation group by node
    * 
    * @param onIn operator underneath
    * @param submitable true if the operator can be pushed inside a submitable statement.
    * @param functionColumns functions columns
    * @param aggregateFunctions list of function names
    * @param groupByList indices of the group by columns
    * @param distinctClause list of distinct clause (true for a "distinct" clause)
    * @param columnsToRetain aggregated columns
    */
   public OpAggregateGroupBy(
      OpNode onIn,
      boolean submitable,
      int []functionColumns,
      Collation [] aggregateCollations,
      final String[] aggregateFunctions,
      final boolean[] distinctClause,
      final int [] groupByList,
      final Collation [] groupByCollations, 
      final int [] columnsToRetain,
      final boolean isOrdered)
      throws LeSelectException
   {
      on = onIn;
      isSubmitable = submitable;
      columnsIndex = functionColumns;
      this.aggregateCollations = aggregateCollations;
      distinctClauses = distinctClause;
      this.columnsToRetain = columnsToRetain;
      this.groupByIndices = groupByList;
      this.groupByCollations = groupByCollations;
      this.isOrdered = isOrdered;
      
      // Get the function codes
      this.aggregateFunctions = new int[functionColumns.length];
      for (int i = 0; i < this.aggregateFunctions.length; i++)
      {
         this.aggregateFunctions[i] = AggregateFunction.getFunctionType(aggregateFunctions[i]);
      }
      // Build the type of this node:
      OpType type = new OpType(groupByList.length + functionColumns.length);
      OpType inputType = onIn.getType();
      for (int i = 0; i < groupByList.length; i++)
      {
         // Group-by columns keep the input column's type, size, scale and table unchanged.
         type.set(
            i,
            inputType.getColumnType(groupByList[i]),
            inputType.getColumnSize(groupByList[i]),
            inputType.getScale(groupByList[i]),
            inputType.getColumnTable(groupByList[i]));
      }

      for (int i = 0; i < functionColumns.length; i++)
      {
         int aggFunc = this.aggregateFunctions[i];
         int inType = inputType.getColumnType(functionColumns[i]);
         int inSize = inputType.getColumnSize(functionColumns[i]);
         int iinScale = inputType.getScale(functionColumns[i]);

         // Offset by groupByList.length so the aggregates come after the group-by columns.
         // columnsToRetain indexes refer to this combined layout.
         type.set(
            groupByList.length + i,
            AggregateFunction.getResultType(aggFunc, inType),
            AggregateFunction.getResultSize(aggFunc, inType, inSize, iinScale),
            AggregateFunction.getResultScale(aggFunc, inType, inSize, iinScale),
            inputType.getColumnTable(functionColumns[i]));
      }
      // columnsToRetain indexes the combined layout of group-by columns followed by aggregates,
      // not the input columns.
      projectedType = type.createProjectedType(columnsToRetain); 
   }

   public OpType getType()
   {
      return projectedType;
   }

   /**
    * The submitable plan gets no collations. The executable plans get the aggregate and group-by
    * collations, plus conversionTypes, which is always null here.
    */
   public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
   {
      if (isSubmitable)
      {
         return qpFactory.genSubmitableGroupByAggregate(on.genPlan(qpFactory), columnsIndex, aggregateFunctions, distinctClauses, groupByIndices, columnsToRetain, isOrdered);
      }
      else
      {
         if (this.isOrdered)
         {
            return qpFactory.genExecutableOrderedGroupByAggregate(on.genPlan(qpFactory), 
                                               columnsIndex,
                                               aggregateFunctions,
                                               distinctClauses,
                                               aggregateCollations,
                                               groupByIndices,
                                               groupByCollations,
                                               conversionTypes,
                                               columnsToRetain);
         }
         else
         {
            // conversionTypes is never assigned in this class, so it is always passed as null
            // here.
            return qpFactory.genExecutableGroupByAggregate(on.genPlan(qpFactory), 
                                               columnsIndex,
                                               aggregateFunctions,
                                               distinctClauses,
                                               aggregateCollations,
                                               groupByIndices,
                                               groupByCollations,
                                               conversionTypes,
                                               columnsToRetain);      
         }
      }
   }

   public void close()
   {
      on.close();
   }

   /**
    * Prints the group-by list and then the aggregate list, in the same order as the output layout
    * built in the constructor.
    */
   public void toString(StringBuffer sb, String prefix, String indentStr)
   {
      String indentedPrefix = prefix + indentStr;

      if (isOrdered)
      {
         sb.append(prefix + "ordered_agg_groupby(\n");
      }
      else
      {
         sb.append(prefix + "agg_groupby(\n");
      }
      
      on.toString(sb, indentedPrefix, indentStr);
      sb.append(",\n");

      // Group by.
      sb.append(indentedPrefix);
      sb.append("{");
      for (int i = 0; i < groupByIndices.length; i++)
      {
         if (i > 0)
         {
            sb.append(", ");
         }
         sb.append("c" + groupByIndices[i]);
      }      
      sb.append("}, ");

      // Output of the aggregate.
      sb.append("{");
      for (int i = 0; i < columnsIndex.length; i++)
      {
         if (i > 0)
         {
            sb.append(", ");
         }

         sb.append(AggregateFunction.getName(aggregateFunctions[i]));
         sb.append("(");
         if (distinctClauses[i])
         {
            sb.append("distinct ");
         }
         else
         {
            sb.append("all ");
         }
         sb.append("c" + columnsIndex[i]);
         sb.append(")");
      }
      sb.append("}");

      // Output of the row filter.
      appendColumnsToRetain(sb, ",\n" + indentedPrefix, columnsToRetain);
      sb.append("\n" + prefix + ")");
   }

   ///////////////////////////////////////////////////////////////////////////////
   // Private fields
   ///////////////////////////////////////////////////////////////////////////////

   /**
    * Corresponds to a projection of "on" from "onIn"
    */
   private OpType projectedType = null;

   /**
    * Used to convert values while aggregation
    */
   private int[] conversionTypes = null;

   /**
    * Subset of columns used for the output.
    */
   private int[] columnsToRetain = null;

   /**
    * Group by indices
    */
   private int [] groupByIndices = null;
   private Collation [] groupByCollations = null;
   
   /**
    * Columns of the input used by the aggregate functions.
    */
   private int[] columnsIndex = null;

   /**
    * Functions used for aggregation
    */
   private int[] aggregateFunctions = null;

   /**
    * Distinct or All
    */
   private boolean[] distinctClauses = null;

   /**
    * Collations for aggregation
    */
   private Collation [] aggregateCollations = null;
   
   /**
    * Default is false
    */
   private boolean isSubmitable = false;

   /**
    * Operator node underneath
    */
   private OpNode on;
   
   /**
    * For integrating order preserving operator
    */
   private boolean isOrdered = false;   
}
