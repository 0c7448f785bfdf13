package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

/**
 * Operator tree node that corresponds to the "AGGREGATE" operator.
 */
public class OpAggregate extends OpNode
{
   ///////////////////////////////////////////////////////////////////////////////
   // Public methods
   ///////////////////////////////////////////////////////////////////////////////

   /**
    * Creates an aggregation node
    * 
    * @param onIn operator underneath
    * @param submitable true if the operator can be pushed inside a submitable statement.
    * @param functionColumns functions columns
    * @param aggregateFunctions list of functions
    * @param distinctClause list of distinct clause (true for a "distinct" clause)
    * @param columnsToRetain aggregated columns
    */
   public OpAggregate(
      final OpNode onIn,
      final boolean submitable,
      final int []functionColumns,
      final Collation [] inputCollations,
      final String[] aggregateFunctions,
      final boolean[] distinctClause,
      final int [] columnsToRetain,
      final boolean isOrdered)
      throws LeSelectException
   {
      on = onIn;
      isSubmitable = submitable;
      columnsIndex = functionColumns;
      collations = inputCollations;
      distinctClauses = distinctClause;
      this.columnsToRetain = columnsToRetain;
      this.isOrdered = isOrdered;

      // Get the function codes
      this.aggregateFunctions = new int[functionColumns.length];
      for (int i = 0; i < this.aggregateFunctions.length; i++)
      {
         this.aggregateFunctions[i] = AggregateFunction.getFunctionType(aggregateFunctions[i]);
      }

      // Build the type of this node:
      OpType type = new OpType(functionColumns.length);
      OpType inputOpType = onIn.getType();
      for (int i = 0; i < functionColumns.length; i++)
      {
         int aggregateFunction = this.aggregateFunctions[i];
         int inputType = inputOpType.getColumnType(functionColumns[i]);
         int inputSize = inputOpType.getColumnSize(functionColumns[i]);
         int inputScale = inputOpType.getScale(functionColumns[i]);

         type.set(
            i,
            AggregateFunction.getResultType(aggregateFunction, inputType),
            AggregateFunction.getResultSize(aggregateFunction, inputType, inputSize, inputScale),
            AggregateFunction.getResultScale(aggregateFunction, inputType, inputSize, inputScale),
            inputOpType.getColumnTable(functionColumns[i]));
      }
      // Only the columns listed in columnsToRetain are exposed. For example, with three aggregates
      // and columnsToRetain {2, 0}, the output shows aggregate 2 and then aggregate 0.
      projectedType = type.createProjectedType(columnsToRetain);
   }

   public OpType getType()
   {
      return projectedType;
   }

   /**
    * A submitable node builds a plan that does not get the collations or conversion types. The
    * executable forms get both and are split by isOrdered.
    */
   public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
   {
      if (isSubmitable)
      {
         return qpFactory.genSubmitableAggregate(on.genPlan(qpFactory), columnsIndex, aggregateFunctions, distinctClauses, columnsToRetain, isOrdered);
      }
      else
      {      
         if (isOrdered)
         {
            // conversionTypes is never assigned in this class, so it is always passed as null
            // here.
            return qpFactory.genExecutableOrderedAggregate(on.genPlan(qpFactory), 
                                        columnsIndex,
                                        aggregateFunctions,
                                        distinctClauses,
                                        conversionTypes,
                                        collations,
                                        columnsToRetain);
         }
         else
         {
            return qpFactory.genExecutableAggregate(on.genPlan(qpFactory), 
                                        columnsIndex,
                                        aggregateFunctions,
                                        distinctClauses,
                                        conversionTypes,
                                        collations,
                                        columnsToRetain);      
         }
      }
   }

   public void close()
   {
      on.close();
   }

   /**
    * Renders as agg(...) or ordered(...) followed by the child, then {fn(distinct|all cN), ...}
    * and the retained columns. distinctClauses must be at least as long as columnsIndex.
    */
   public void toString(StringBuffer sb, String prefix, String indentStr)
   {
      String indentedPrefix = prefix + indentStr;
      
      if (isOrdered)
      {
         sb.append(prefix + "ordered(\n");
      }
      else
      {
         sb.append(prefix + "agg(\n");
      }
      on.toString(sb, indentedPrefix, indentStr);
      sb.append(",\n");

      // Output of the aggregate.
      sb.append(indentedPrefix);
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

   private Collation[] collations = null;

   /**
    * Subset of columns used for the output.
    */
   private int[] columnsToRetain = null;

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
