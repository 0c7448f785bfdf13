package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Operator tree node that corresponds to the "BIND ACCESS" operator.
 */
public class OpBindAccess extends OpNode
{
   ///////////////////////////////////////////////////////////////////////////////
   // Public methods
   ///////////////////////////////////////////////////////////////////////////////

   /** 
    * Constructor.
    */
   public OpBindAccess(
      final OpNode on,
      final int [] bindings,
      final int [] columnsToRetain)
      throws LeSelectException
   {
      this.bindings = bindings;
      this.columnsToRetain = columnsToRetain;
      this.inputNode = on;

      // columnsToRetain indexes the child's columns; the bindings do not add columns to the
      // output.
      this.type = on.getType().createProjectedType(columnsToRetain);
      
      // Check bindings.
      int cCount = on.getType().getColumnCount();
      // Each binding must name a child column: binding i ties column bindings[i] to parameter i.
      // Only the upper bound is checked, so a negative index is not rejected here.
      for (int i = 0; i < bindings.length; i++)
      {
         if (bindings[i] >= cCount)
         {
            // Closes the child subtree before throwing, so the node's resources are released even
            // though construction fails.
            close();
            throw new OpTreeException("Binding out of range: c" + bindings[i] + " = param" + i);
         }
      }
   }

   public OpType getType()
   {
      return type;
   }

   /** 
    * Creates and return the plan to execute for this logical operator.
    */
   public QueryPlan genPlan(final QueryPlanFactory qpFactory)
      throws LeSelectException
   {
      int cCount = type.getColumnCount();
      String [] columnNames = new String[cCount];
      
      // A bind access always produces a submitable plan; there is no executable form.
      return qpFactory.genSubmitableBindAccess(inputNode.genPlan(qpFactory), 
                                               bindings, 
                                               columnsToRetain);
   }

   public void close()
   {
      inputNode.close();
   }

   public void toString(final StringBuffer sb, final String prefix, final String indentStr)
   {
      String indentedPrefix = prefix + indentStr;
      sb.append(prefix + "bindaccess(\n");
      inputNode.toString(sb, indentedPrefix, indentStr);
      sb.append(",\n");
      sb.append(indentedPrefix);
      for (int i = 0; i < bindings.length; i++)
      {
         if (i > 0)
         {
            sb.append(" and ");
         }
         // Each binding is printed as "cN = paramI", and the bindings are joined with " and ".
         sb.append("c" + bindings[i] + " = param" + i);
      }
      // Output of the row filter.
      appendColumnsToRetain(sb, ",\n" + indentedPrefix, columnsToRetain);
      sb.append("\n" + prefix + ")");
   }

   ///////////////////////////////////////////////////////////////////////////////
   // Private fields
   ///////////////////////////////////////////////////////////////////////////////

   /**
    * Access keys.
    */
   private int [] bindings;

   /**
    * indexes of columns on which the node's operator will retain data
    */
   private int [] columnsToRetain;

   /**
    * Content of this operator
    */
   private OpType type;

   private OpType plainType;

   /**
    * Node first node under this one. A single node.
    */
   private OpNode inputNode;
}
