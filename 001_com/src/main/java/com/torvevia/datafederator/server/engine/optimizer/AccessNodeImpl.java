/*
 * Models a leaf plan node that reads one query table, optionally through a binding pattern, and
 * exposes each table column as a plan variable built at construction. It answers the optimizer's
 * questions about that table: cost and cardinality, per-column statistics, keys, nullability and
 * which output columns to keep. Row counts and distinct-value counts come from the
 * StatisticsProvider taken from the QueryContext. The row count is cached in rowCount by
 * getRowCount and reused by computeCost and getColumnInfo. The node rejects any subnode and any
 * pushed ordering.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.BindingPatterns;
import com.torvevia.datafederator.server.legacycore.CommonMetaData;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.KeyMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsProvider;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Leaf access node: holds the table, its optional binding pattern and one PlanTableVariable per
 * table column; all lookups of incoming variables resolve against outputVariables through
 * searchEqualVariable.
 */
public abstract class AccessNodeImpl extends PlanNodeImpl implements AccessNode
{
    
    /**
     * Holds the table accessed by this NodeAccess
     */
    private final QueryTable table;

    /**
     * Holds the BindingPattern assigned to this NodeAccess
     */
    private final BindingPattern bindingPattern;

    
    /**
     * the retrieved columns of the tables Vector of PlanVariable
     */
    private final Vector<PlanTableVariable> outputVariables;

    /**
     * Created on the first computeUsefulVariables call and only appended to afterwards, so matches
     * from successive calls accumulate.
     */
    private Vector           usefulVariables; // a vector of PlanVariable

    /**
     * cached cardinality of this access node, -1 while unknown
     */
    private long rowCount = -1;

    /**
     * May be null, in which case row count and distinct-value statistics stay unknown (-1).
     */
    private StatisticsProvider queryStatisticCache;

    /**
     * Get the number of rows of the result of this node if the node returns a table.
     * @return -1 if number of rows unknown
     */
    public long getRowCount() throws LeSelectException
    {
        // Only a found statistic is kept; while it is unknown the field stays -1, so each later
        // call asks the provider again.
        if (rowCount == -1)
        {
            QueryTable theTable = getTable();
            QualifiedName qualifiedTableName = theTable.getQualifiedName();
            // try to access the cache data
            StatisticsValueHolder vh = null;
            try
            {
                // A null provider leaves vh null, which yields -1 below.
                if (queryStatisticCache != null)
                {
                    vh = queryStatisticCache.getCardinality(qualifiedTableName);
                }
            } catch (MetaDataException e)
            {
                // A metadata failure is treated as "no statistic" instead of being propagated to
                // the optimizer.
                vh = null;
            }

            // An empty holder also means unknown, so the -1 marker is kept.
            if ((vh != null) && vh.isValueAvailable())
            {
                rowCount = vh.getValue();
            } else
            {
                rowCount = -1;
            }
        }
        return rowCount;
    }

     /**
      * @see AccessNode#getTable
      */
     public final QueryTable getTable()
     {
          return table;
     }

     /**
      * @see AccessNode#getBindingPattern
      */
     public BindingPattern getBindingPattern()
     {
          return bindingPattern;
     }

     
     /**
      * Returns the first restricted access of the table whose every position is free, or null when
      * the table has none.
      */
     public BindingPattern getFreeBindingPattern()
     {
          BindingPatterns bindingPatterns = table.getTableMetaData().getRestrictedAccesses();
          for (int i = 0; i < bindingPatterns.size(); i++)
          {
               BindingPattern bP = bindingPatterns.getBindingPattern(i);
               if (bP.hasAllFree())
               {
                    return bP;
               }
          }
          return null;
     }
     

     public boolean removeDuplicates(List variables)
     {
          return false;
     }

     
     public NodeType getNodeType()
     {
          return NodeType.ACCESS;
     }

     public CostInfo computeCost() throws LeSelectException
     {

          long cardinality;
          cardinality = getRowCount();
          // A negative value is the -1 from getRowCount, meaning no statistic was found.
          if (cardinality <0)
          {
               // use a default cardinality
               cardinality = 10000L;
          } else if (cardinality==0)
          {
               // adjust to minimum 1 to be able to compute feasible costs
               cardinality = 1;
          }

          int tupleSize = computeTupleSize(getOutputVariables());
          double cost = 0.;

          // Example: startup cost 5, retrieval cost 0.1 per tuple and an unknown row count
          // (defaulted to 10000) give 5 + 10000 * 0.1 = 1005.
          if (bindingPattern != null)
          {
               cost = bindingPattern.getStartupCost();
               cost += (cardinality) * (bindingPattern.getRetrievalCostPerTuple());
          } else
          {
               // without a binding pattern, cost one unit per row
               cost += cardinality;
          }

          // The adjusted cardinality is reported, never the raw -1 or 0.
          return new CostInfo(cost, cardinality, tupleSize);
     }

    /**
     * Maps each retained output position to its table column index, returning null when the output
     * is exactly the table's columns in their own order. For a 3-column table, retaining c0,c1,c2
     * gives null, while c2,c0 gives {2,0}.
     */
    protected int[] computeColumnsToRetain() throws LeSelectException
    {

        // When no variables to retain are set, every output variable is kept.
        Vector variablesToRetain = this.getVariablesToRetain();
        Vector theOutputVector;
        if( variablesToRetain != null )
            theOutputVector =  variablesToRetain;
        else
            theOutputVector =  this.outputVariables;
        
        int nbOutputCols = theOutputVector.size();

        int nbColumns = table.getTableMetaData().getColumnCount();

        int[] theResult = new int[nbOutputCols];
        
        // A natural scan needs as many outputs as table columns; any position whose column index
        // differs clears it below.
        boolean naturalScan = (nbColumns == nbOutputCols);

        for (int indexCols = 0; indexCols < nbOutputCols; indexCols++)
        {
            PlanVariable pv = (PlanVariable)theOutputVector.get(indexCols);
            PlanTableVariable ptv = null;
            // Variables from elsewhere in the plan are resolved to this node's own column
            // variable; one that cannot be resolved is an internal error.
            if (pv instanceof PlanTableVariable)
                ptv = (PlanTableVariable)pv;
            else
                ptv = (PlanTableVariable) pv.searchEqualVariable(outputVariables);
            if( ptv == null )
            {
                throw NewOptimizerExceptionHelper.internalError("sub variable of Access node  not Found");
            }
            // index of the corresponding column (should be indexCols based)
            int columnsIndex = ptv.getColumnIndex();
            if (columnsIndex != indexCols)
            {
                naturalScan = false;
            }
            theResult[indexCols] = columnsIndex;
        }

        return ((naturalScan) ? null : theResult);

    }

     /**
      * @see PlanNodeImpl#doGetOutputVariables
      */
     protected Vector<PlanTableVariable> doGetOutputVariables()
     {
          // Returns a new Vector, so a caller changing it does not change this node's list.
          return new Vector<PlanTableVariable>(outputVariables);
     }

     /**
      * @see PlanNodeImpl#doGetOutputVariables
      */
     protected void doGetOutputVariables(List/* <PlanVariable> */outputVariables)
     {
          // The parameter shadows the field, so this.outputVariables is the node's own list,
          // appended into the caller's list.
          outputVariables.addAll(this.outputVariables);
     }

     /**
      * @see  PlanNodeImpl#doSetSubnodes
      */
     protected void doSetSubnodes(PlanNodeImpl[] newSubnodes) throws LeSelectException
     {
          // An empty array is accepted; any subnode is an internal error.
          if (newSubnodes.length > 0)
          {
               throw NewOptimizerExceptionHelper.internalError(
                    "setSubnode On AccessNode: Access Node cannot have any subnode");
          }
     }

     /**
      * @see  PlanNodeImpl#doSetIthSubnode
      */
     protected void doSetIthSubnode(PlanNodeImpl newSubnode, int subnodeIndex)
                    throws LeSelectException
     {
          throw NewOptimizerExceptionHelper.internalError(
               "setIthSubnode On AccessNode: Access Node cannot have any subnode");
     }

     /**
      * @see PlanNodeImpl#equals
      */
     public boolean equals(Object alter)
     {
          // Requires the exact same runtime class, so two different subclasses over the same table
          // are never equal.
          if ((alter == null) || !(alter.getClass().equals(this.getClass())))
          {
               return false;
          }
          AccessNodeImpl accessNodeAlter;
          accessNodeAlter = (AccessNodeImpl) alter;
          return
               (table.equals(accessNodeAlter.table))
               && ((bindingPattern == null) ?
                    (accessNodeAlter.bindingPattern == null) :
                    (bindingPattern.equals(accessNodeAlter.bindingPattern)))
               && super.equals(alter);
     }

     /**
      * @see PlanNodeImpl#hashCode
      */
     public int hashCode()
     {
          // Combines the same three parts that equals compares, with a null binding pattern
          // contributing 0.
          int theResult = super.hashCode() ^
                          table.hashCode() ^
                          ((bindingPattern == null) ? 0 : bindingPattern.hashCode());
          return theResult;
     }

     /**
      * Computes the output variables from the columns of the table.
      */
     private Vector computeOutputVariables() throws LeSelectException
     {
          // Creates one PlanTableVariableImpl per column index, 0 to columnCount-1, bound to this
          // table and this node's plan tree.
          Vector theResult = new Vector();
          int nbColumns = table.getTableMetaData().getColumnCount();
          for (int indexCols = 0; indexCols < nbColumns; indexCols++)
          {
               PlanTableVariable planVar = new PlanTableVariableImpl(table, indexCols, getPlanTree());
               theResult.add(planVar);
          }
          return theResult;
     }
     
     /**
      * return a Vector of PlanTableVariable of all columns of the table
      * @return
      * @throws LeSelectException
      */
     private Vector getColumnVariables() throws LeSelectException
     {
         // Builds the same per-column list as computeOutputVariables, one variable per column
         // index in order.
         Vector theResult = new Vector();
         int nbColumns = table.getTableMetaData().getColumnCount();
         for (int indexCols = 0; indexCols < nbColumns; indexCols++)
         {
             PlanTableVariable planVar = new PlanTableVariableImpl(table, indexCols, getPlanTree());
             theResult.add(planVar);
         }
         return theResult;
     }
     

     /**
      * Attaches the node to a plan tree; the Localization comes from the table's source and the
      * query context. Output variables are built last because they read the table field.
      */
     AccessNodeImpl(PlanTreeImpl aPlanTree, QueryTable aTable, QueryContext queryContext,
                    BindingPattern theBindingPattern, boolean allColumns) throws LeSelectException
     {
          super(new Localization(aTable.getSource(), queryContext), aPlanTree);
          table = aTable;
          bindingPattern = theBindingPattern;
          queryStatisticCache = queryContext.getStatisticsProvider();
          // Either branch yields one variable per table column.
          if ( allColumns )
              outputVariables = getColumnVariables();
          else
              outputVariables = computeOutputVariables();
     }

     /**
      * Same as the plan-tree constructor, but attaches the node under a parent node.
      */
     AccessNodeImpl(PlanNodeImpl aParent, QueryTable aTable, QueryContext queryContext,
                    BindingPattern theBindingPattern, boolean allColumns) throws LeSelectException
     {
          super(new Localization(aTable.getSource(), queryContext), aParent);
          table = aTable;
          bindingPattern = theBindingPattern;
          queryStatisticCache = queryContext.getStatisticsProvider();
          if ( allColumns )
              outputVariables = getColumnVariables();
          else
              outputVariables = computeOutputVariables();
     }

     /**
      * Always builds the full per-column output list.
      */
     AccessNodeImpl(PlanTreeImpl aPlanTree, QueryTable aTable, QueryContext queryContext,
                    BindingPattern theBindingPattern) throws LeSelectException
     {
          super(new Localization(aTable.getSource(), queryContext), aPlanTree);
          table = aTable;
          bindingPattern = theBindingPattern;
          queryStatisticCache = queryContext.getStatisticsProvider();
          outputVariables = computeOutputVariables();
     }

     /**
      * @see PlanNode#canProduceOrder
      */
          
     protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException
     {

          // Answers -1 for every requested order, so an access node never offers an ordering;
          // doPushOrder throws accordingly.
          int[] result = new int[orders.length];
          Arrays.fill(result, -1);
          return result;
     }

     /**
      * @see PlanNode#pushOrder
      */
     protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
                    throws LeSelectException
     {
          throw NewOptimizerExceptionHelper.internalError("Order cannot be guarantee "
                         + " by an access node");
     }
     
     /**
      * @see  AccessNode#hasKey
      */

     public boolean hasKey(List candidateKey, List filters) throws LeSelectException
     {
          // The CandidateKey memoises the answer: 1 means key, 0 means not a key, any other value
          // means not yet decided and falls through to the scan.
          CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filters);
          int hasKey = possibleCandidateKey.hasKey();
          if (hasKey == 1)
          {
               return true;
          }else if (hasKey == 0)
          {
               return false;
          }

          String tableName = table.getName();
          TableMetaData theMetaData = table.getTableMetaData();
          KeyMetaData[] keys = theMetaData.getKeysMetaData();
          // The wouldTrace guard avoids building trace strings when tracing is off.
          if (TraceLog.S.wouldTrace())
          {
               TraceLog.S("Table " + tableName + "has " + keys.length + "keys");
          }
          // The first table key fully covered by the candidate decides the answer.
          for (int i = 0; i < keys.length; i++)
          {
               if (TraceLog.S.wouldTrace())
               {
                    TraceLog.S("test key" + keys[i]);
               }
               if (includesTheKey(candidateKey, keys[i]))
               {
                    if (TraceLog.S.wouldTrace())
                    {
                         TraceLog.S(" is same");
                    }
                    // Stores the outcome on the CandidateKey so a later call for it returns at
                    // once.
                    possibleCandidateKey.setHasKey(1);
                    return true;
               }
          }
          possibleCandidateKey.setHasKey(0);
          return false;
     }

     /**
      * A table access can have multiple keys.
      * If no key exists, the return value is an empty list
      */
     public List getTableKeys() throws LeSelectException
     {
          // Produces one list per table key, in key order, holding the output variables whose
          // column name belongs to that key; a key with no matching output gives an empty list.
          String tableName = table.getName();
          TableMetaData theMetaData = table.getTableMetaData();
          KeyMetaData[] keys = theMetaData.getKeysMetaData();
          List allKeys = new ArrayList();
          for (int ki = 0; ki < keys.length; ki++)
          {
               List key = new ArrayList();
               // Each output variable is resolved back to this node's column variable to read its
               // column name.
               List candidateKey = getOutputVariables();
               Iterator it = candidateKey.iterator();
               while (it.hasNext())
               {
                    PlanVariable var = (PlanVariable) it.next();
                    PlanTableVariable ptVar =
                         (PlanTableVariable) var.searchEqualVariable(outputVariables);
                    String columnName = ptVar.getColumnName();
                    ColumnID[] columns = keys[ki].getColumnIDs();
                    for (int i = 0; i < columns.length; i++)
                    {
                         if (columns[i].getName().equals(columnName))
                         {
                              key.add(var);
                              break;
                         }
                    }
               }
               allKeys.add(key);
          }
          return allKeys;
     }

     /**
      * Linear search by column name, returning -1 when no column matches.
      */
     private int getColumnIndexByName(CommonMetaData metadata, String columnName)
     {
          for (int i = 0; i < metadata.getColumnCount(); i++)
          {
               if (metadata.getColumnName(i).equals(columnName))
               {
                    return i;
               }
          }
          return -1;
     }

     public boolean returnsEmptyResult() throws LeSelectException
     {
          return false;
     }

     /**
      * True when the distinct column names of the candidate variables match as many key columns as
      * the key has. Extra non-key columns do not prevent a match. Example: key (a,b) and candidate
      * [a,b,c,a] give names {a,b,c}, 2 matches, so true. A candidate variable not among this
      * node's outputs makes it false.
      */
     protected boolean includesTheKey(List candidateKey, KeyMetaData theKey)
                    throws LeSelectException
     {
          HashSet columnNames = new HashSet();
          int foundKeys = 0;
          Iterator it = candidateKey.iterator();
          while (it.hasNext())
          {
               PlanVariable svar = (PlanVariable) it.next();
               PlanTableVariable var = (PlanTableVariable) svar.searchEqualVariable(outputVariables);
               if (var == null)
               {
                    return false;
               }
               String columnName = var.getColumnName();
               // HashSet.add returns false for a repeated name, so a duplicate variable cannot
               // count a key column twice.
               if (columnNames.add(columnName))
               { // count each column only once
                    ColumnID[] columns = theKey.getColumnIDs();
                    for (int i = 0; i < columns.length; i++)
                    {
                         if (columns[i].getName().equals(columnName))
                         {
                              foundKeys++;
                              break;
                         }
                    }
               }
          }
          if (foundKeys == theKey.getColumnIDs().length)
          {
               return true;
          }
          return false;
     }
     
     
     /**
      * Get information on a column.
      *
      * @see PlanNode#getColumnInfo
      */
          
     public ColumnInfo getColumnInfo(PlanVariable variable)
                throws LeSelectException
     {
          // Retrieve the columnIndex of the variable
          PlanTableVariable columnVar = (PlanTableVariable)
                variable.searchEqualVariable(outputVariables);
          // An unknown variable is traced and then reported as an internal error.
          if (columnVar == null)
          {
               TraceLog.M("VARIABLE NOT FOUND"+columnVar+"IN"+this);
               throw NewOptimizerExceptionHelper.internalError(
                           "sub variable of Access node  not Found");
          }
          int columnIndex = columnVar.getColumnIndex();
          QueryTable theTable = getTable();
          TableMetaData theMetaData = theTable.getTableMetaData();
          KeyMetaData[] keys = theMetaData.getKeysMetaData();

          boolean isKey = false;

          // With a single-variable candidate, the column counts as a key only if some table key is
          // made of this column alone.
          List candidateKey = new ArrayList();
          candidateKey.add(columnVar);
          for (int i = 0; i < keys.length; i++)
          {
               if (this.includesTheKey(candidateKey, keys[i]))
               {
                    isKey = true;
                    break;
               }
          }

          boolean hasBindingAccess = hasBindingAccess(theMetaData, columnIndex);

          // This local shadows the field; 0 becomes 1 so the derived estimates below never drop to
          // zero, while -1 stays unknown.
          long rowCount = getRowCount();
          if (rowCount == 0)
          {
               rowCount =1;
          }

          ColumnInfo result;
          result = new ColumnInfo();

          long nbDistinctValues = -1;
          long nbReturnedValueOnEqSel = -1;
          Double dnbDistinctValues = null;

          // number of distinct values from the statistics cache
          StatisticsValueHolder vh = null;

          QualifiedName qualifiedTableName = theTable.getQualifiedName();
          
          try
          {
               if (queryStatisticCache != null)
               {
                    vh = queryStatisticCache.getNbDistinctValues(qualifiedTableName, columnVar.getColumnName());
               }
          } catch (MetaDataException e)
          {
               vh = null;
          }

          if ( (vh != null) && vh.isValueAvailable())
          {
               dnbDistinctValues = (double) vh.getValue();
          } else
          {
               dnbDistinctValues = null;
          }

               if (dnbDistinctValues == null)
               {
                    nbDistinctValues = -1;
               } else
               {
                    // A negative statistic is a percentage of the row count: -25 with 1000 rows
                    // gives -1 * (1000 * -25) / 100 = 250 distinct values. An unknown row count
                    // leaves the value unknown.
                    if (dnbDistinctValues.doubleValue() < 0)
                    {
                         // a negative value is a percentage of the row count
                         if (rowCount >= 0)
                         {
                              nbDistinctValues = (long) (-1 * (rowCount * dnbDistinctValues.doubleValue()) / 100);
                              if (nbDistinctValues == 0)
                              {
                                   nbDistinctValues = 1;
                              }
                         } else
                         {
                              nbDistinctValues = -1;
                         }
                    } else
                    {
                         // A positive statistic is truncated, so 0.4 becomes 0 and is then raised
                         // to 1.
                         nbDistinctValues = (long) (dnbDistinctValues.doubleValue());
                         if (nbDistinctValues == 0)
                         {
                              nbDistinctValues = 1;
                         }
                    }
               }

          if (nbDistinctValues != -1)
          {
               // Average rows per value under integer division: 1000 rows and 250 distinct values
               // give 4. A result of 0 is raised to 1, and an unknown row count gives -1.
               nbReturnedValueOnEqSel = ((rowCount != -1) ? rowCount / nbDistinctValues : -1);
               if (nbReturnedValueOnEqSel == 0)
               {
                    nbReturnedValueOnEqSel = 1;
               }
          } else
          {
               nbReturnedValueOnEqSel = -1;
          }

          // A key column returns exactly one row per equality value; when distinct values are
          // unknown, the known positive row count is used for them.
          if (isKey)
          {
               nbReturnedValueOnEqSel = 1;
               if (nbDistinctValues == -1)
               {
                    nbDistinctValues = (rowCount > 0) ? rowCount : -1;
                    if (nbDistinctValues == 0)
                    {
                         nbDistinctValues = 1;
                    }
               }
          }

          // The "index" flag reflects whether a binding pattern binds exactly this column.
          result.setHasIndex(hasBindingAccess);
          result.setNbDistinctValues(nbDistinctValues);
          result.setNbResultsOnEqSel(nbReturnedValueOnEqSel);

          return result;
     }

     /**
      * Returns false unless the table has an all-free binding pattern; otherwise true when some
      * restricted access binds exactly this one column.
      */
     private boolean hasBindingAccess(CommonMetaData theMetaData, int columnIndex)
     {
          BindingPattern bP = getFreeBindingPattern();
          if (bP == null)
          {
               return false;
          }
          BindingPatterns bindingPatterns = theMetaData.getRestrictedAccesses();
          for (int i = 0; i < bindingPatterns.size(); i++)
          {
               BindingPattern bp = bindingPatterns.getBindingPattern(i);
               int[] cols = new int[1];
               cols[0] = columnIndex;
               if (bp.hasBoundExactly(cols))
               {
                    return true;
               }
          }
          return false;
     }
     
     public void getUnderlyingConstraints(PlanVariable var, List result)
     {
          //nothing to do
     }

     public boolean isPSJNode()
     {
          return false;
     }

     /**
      * If candidate filters are pushed on a node that is an access
      * you cannot push them under access
      *  @see PlanNode#canPushSelectionUnder
      */
          
     public boolean canPushSelectionUnder()
     {
                // An access node has nothing beneath it, so a selection can never be pushed under
                // it.
                return false;  
     }

     /**
      * @see PlanNodeImpl#pushNullRejectedVars
      */
          
     
         public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException
     {
         // Adds to the caller's list, in place and without duplicates, each variable used higher
         // in the plan that maps to a non-nullable column of this table; the node itself is
         // returned unchanged.
         List usedOutputVars = getParentChainUsedVariables();
         for (int i = 0 ; i < usedOutputVars.size(); i++)
             {
            PlanVariable var = (PlanVariable)usedOutputVars.get(i);
            PlanTableVariable columnVar = (PlanTableVariable) var.searchEqualVariable(outputVariables);
            if( columnVar != null && !isNullable(columnVar) && !nullRejectedVars.contains(var) )
                {
                    nullRejectedVars.add(var);
                }
         }
             return this;
     }

     private boolean isNullable(PlanTableVariable columnVar)
     {
         int columnIndex = columnVar.getColumnIndex();
         QueryTable theTable = getTable();
         CommonMetaData theMetaData = theTable.getTableMetaData();
         // Nullability is read from the table metadata by column index, not from the variable.
         return theMetaData.getColumnIsNullable(columnIndex);
     }

     public void enrichEquiSet(VariableQuotientSet equiSet)
     {
          return;
     }

     /**
      * Under a set node, or when variables to retain are set, the list goes in the last argument
      * of the four-argument annotation; otherwise the output variables go first in the
      * three-argument form.
      */
     public void attachProjA() throws LeSelectException
     {
          if( isChildOfSetNode() )
          {
               addOrReplaceAnnotation(new ProjectionsAnnotation(null, null, null, getOutputVariables()));
          }else
          {
               if( variablesToRetain != null )
                   addOrReplaceAnnotation(new ProjectionsAnnotation(null, null, null, variablesToRetain));
               else
                   addOrReplaceAnnotation(new ProjectionsAnnotation(getOutputVariables(), null, null));
          }
     }

     /**
      * Each input variable is added once for every output variable it equals. The annotation is
      * replaced with the whole accumulated vector.
      */
     public void computeUsefulVariables(List inputVariables)
     {
          if( usefulVariables == null )
               usefulVariables = new Vector();

          for (int i = 0; i< inputVariables.size(); i++)
          {
               for (int j = 0; j < outputVariables.size(); j++)
               {
                    PlanVariable planVar = (PlanVariable) inputVariables.get(i);
                    PlanVariable eqVar =  (PlanVariable)outputVariables.get(j);
                    if( planVar.equals(eqVar) )
                              usefulVariables.add(planVar);
               }

          }
          addOrReplaceAnnotation(new UsefulVariablesAnnotation(usefulVariables));
     }

     public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet)
     {
          return;
     }

     /**
      * Falls back to a fresh empty list when no useful-variables annotation or list is attached.
      */
     public List getStatUsefulVariables()
     {
      UsefulVariablesAnnotation usa = (UsefulVariablesAnnotation)getAnnotation(Annotation.USEFUL);
      if( (usa != null) && (usa.getUsefulVariables() != null) )
      {
          return usa.getUsefulVariables();
      }else
      {
          return new ArrayList();
      }
     }

     public void attachStatistics()
     {
          addOrReplaceAnnotation(new AccessStatisticsAnnotation(this));
     }

     public String toAnnotationString()
     {
         // Appends the table's qualified name to the inherited annotation text.
         return super.toAnnotationString() + " on " + table.getQualifiedName();
     }
}
