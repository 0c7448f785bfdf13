/*
 * Builds an analytic-function step of the operator tree over a single child node. The constructor
 * resolves each function name to an id and derives each result type from the types of that
 * function's argument columns. It lays out an output type whose leading columns are the function
 * results, followed by every input column, and then projects that type onto columnsToRetain.
 * genPlan recurses into the child and passes the ids and the per-function argument, partition and
 * order-by index arrays to the factory, building either a submittable or an executable plan. The
 * arrays are all indexed in parallel by function position.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionNotFoundException;
import com.torvevia.datafederator.server.engine.executor.functions.SignatureNotSupportedException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

public class OpAnalyticPartitionBy extends OpNode
{

   ///////////////////////////////////////////////////////////////////////////////
   // Public methods
   ///////////////////////////////////////////////////////////////////////////////
   
   public OpAnalyticPartitionBy(
      OpNode onIn,
      boolean submitable,
      String [] functions,
      Collation [] functionCollations, 
      int [][] columnIndexes,
      int [][] partitionIndexes,
      Collation [][] partitionCollations, 
      int [][] orderByIndexes,
      boolean [][] orderByOrder,
      Collation [][] orderByCollations, 
      final int [] columnsToRetain)
      throws LeSelectException
   {
      // Array references are stored as given. The outer index of each two-dimensional array is the
      // function's position in functions.
      on = onIn;
      isSubmitable = submitable;
      this.columnsToRetain = columnsToRetain;
      this.functionCollations = functionCollations;
      this.columnIndexes = columnIndexes;
      this.partitionIndexes = partitionIndexes;
      this.partitionCollations = partitionCollations;
      this.orderByIndexes = orderByIndexes;
      this.orderByCollations = orderByCollations;
      this.orderByOrder = orderByOrder;
            
      // Build the type of this node:
      OpType type = new OpType(functions.length + onIn.getType().getColumnCount());
      // The constructor and toString index columnIndexes, partitionIndexes, orderByIndexes and
      // orderByOrder by positions 0 to functionIds.length - 1, so each must have at least that
      // many entries.
      functionIds = new short[functions.length];
      OpType inType = onIn.getType();
      for (int i = 0; i < functionIds.length; i++)
      {
         int resultType;
         functionIds[i] = AnalyticFunctionRepository.getFunctionId(functions[i]);
         
         // Build input parameter type information
         int ilen = columnIndexes[i].length;
         // One entry per argument column of this function; a function with no argument columns
         // passes empty arrays to the repository.
         int []argumentTypes = new int[ilen];
         int []argumentSizes = new int[ilen];
         int []argumentScales = new int[ilen];
         for (int j = 0; j < argumentTypes.length; j++)
         {
            argumentTypes[j] = inType.getColumnType(columnIndexes[i][j]);
            argumentSizes[j] = inType.getColumnSize(columnIndexes[i][j]);
            argumentScales[j] = inType.getScale(columnIndexes[i][j]);
         }
                  
         // Get result type
         try
         {
            // The result type depends on the function name and argument types only. An unknown
            // name or an unsupported combination of argument types becomes an LeSelectException.
            resultType = AnalyticFunctionRepository.getResultType(functions[i], argumentTypes);
         }
         catch (FunctionNotFoundException fnfe)
         {
            // Closes the child subtree before throwing, because a throwing constructor leaves the
            // caller no node on which to call close().
            close();
            throw new LeSelectException("FunctionNotFoundException");
         }
         catch (SignatureNotSupportedException snse)
         {
            close();
            throw new LeSelectException("SignatureNotSupportedException");
         }
         
         // Function results get a null table, unlike the passed-through input columns, which keep
         // their source table.
         type.set(
            i,
            resultType,
            AnalyticFunctionRepository.getResultSize(functions[i], argumentTypes, argumentSizes, argumentScales),
            AnalyticFunctionRepository.getResultScale(functions[i], argumentTypes, argumentSizes, argumentScales),
            null);
      }
      
      // Copies input columns behind the function results. For example, with 2 functions and 3
      // input columns the type has 5 columns, and i = 2..4 maps through fId to input columns 0..2.
      for (int i = functionIds.length; i < type.getColumnCount(); ++i)
      {
         int fId = i - functionIds.length;
         type.set(
            i,
            inType.getColumnType(fId),
            inType.getColumnSize(fId),
            inType.getScale(fId),
            inType.getColumnTable(fId));
      }
      
      
      // Create type corresponding to columnsToRetain
      projectedType = type.createProjectedType(columnsToRetain);
      
      // Renders the node once; the resulting text is not kept
      StringBuffer sb = new StringBuffer();
      // Must stay after every field is set, since toString reads the child and all per-function
      // arrays. Any exception it raises surfaces from the constructor.
      this.toString(sb, "", "");
      
   }

   /**
    * Returns the projection onto columnsToRetain, not the full layout of function results plus
    * input columns.
    */
   public OpType getType()
   {
      return projectedType;
   }

   public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
   {

      // The submittable branch receives no collations. The executable branch receives the
      // function, partition and order-by collations.
      if (isSubmitable)
      {
         return qpFactory.genSubmitableAnalyticPartitionBy(on.genPlan(qpFactory), functionIds, columnIndexes, partitionIndexes, orderByIndexes, orderByOrder, columnsToRetain);
      }
      else
      {
         return qpFactory.genExecutableAnalyticPartitionBy(on.genPlan(qpFactory), functionIds, functionCollations, columnIndexes, partitionIndexes, partitionCollations, orderByIndexes, orderByOrder, orderByCollations, columnsToRetain);
      }
   }

   public void close()
   {
      on.close();
   }

   /**
    * Appends text shaped like analytic_partitionby(<child>,\n{<name>(c1) over (partition by c0
    * order by c2 ASC )}, with the retained columns and a closing parenthesis after it.
    */
   public void toString(StringBuffer sb, String prefix, String indentStr)
   {
      String indentedPrefix = prefix + indentStr;
      sb.append(prefix + "analytic_partitionby(");         
      on.toString(sb, indentedPrefix, indentStr);
      sb.append(",\n");

      sb.append("{");
      for (int i = 0; i < functionIds.length; i++)
      {
         if (i > 0)
         {
            sb.append(", ");
         }

         sb.append(AnalyticFunctionRepository.getFunctionName(functionIds[i]));
         sb.append("(");
         for (int j = 0; j < columnIndexes[i].length; j++)
         {
            if (j > 0)
            {
               sb.append(", ");
            }  
            sb.append("c" + columnIndexes[i][j]);
         }
         
         sb.append(") over (");
         // The partition clause is omitted when a function has no partition columns, whereas "
         // order by " is always written, even when the order-by list is empty.
         if (partitionIndexes[i].length > 0)
         {
            sb.append("partition by ");
            for (int j = 0; j < partitionIndexes[i].length; j++)
            {
               if (j > 0)
               {
                  sb.append(", ");
               }  
               sb.append("c" + partitionIndexes[i][j]);
            }            
         }
         
         sb.append(" order by ");
         for (int j = 0; j < orderByIndexes[i].length; j++)
         {
            if (j > 0)
            {
               sb.append(", ");
            }  
            sb.append("c" + orderByIndexes[i][j]);
            // A true entry in orderByOrder means ascending order.
            if (orderByOrder[i][j])
            {
               sb.append(" ASC ");
            }
            else
            {
               sb.append(" DESC ");
            }
         }
         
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
    * Subset of columns used for the output.
    */
   private int[] columnsToRetain = null;

   /**
    * Default is false
    */
   private boolean isSubmitable = false;

   /**
    * Operator node underneath
    */
   private OpNode on;
   
   /**
    * Holds one id per function, in the same order as the leading output columns.
    */
   private short [] functionIds;
   private Collation [] functionCollations;
   /**
    * The outer index is the function. The inner arrays hold input column indexes used as
    * arguments, partition keys and order keys, and orderByOrder runs in parallel with
    * orderByIndexes.
    */
   private int [][] columnIndexes;
   private int [][] partitionIndexes;
   private Collation [][] partitionCollations;
   private int [][] orderByIndexes;
   private boolean [][] orderByOrder;
   private Collation [][] orderByCollations;
   
}
