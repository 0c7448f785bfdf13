/*
 * Plans an access to a table that is read by supplying values for some of its columns. The
 * per-column keys array, given at construction, marks which columns are bound. The same array
 * drives the emitted plan, the debug text, equality and hashing. To build a query plan, the node
 * first plans an ordinary scan of the same table. It then wraps that scan with the positions of
 * the bound columns and the columns to retain. Planning is refused while the caller is still
 * local.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.Vector;

/**
 * This node represents the access to an unprocessable table.
 */
class BindAccessNodeImpl
    extends AccessNodeImpl
    implements BindAccessNode
{
    /** bound keys per column (null where unbound) : filled in the constructor */
    private PlanVariable[] keys;
    /**
     * Returns the node's own array, so any change a caller makes is seen by toQueryPlan, equals
     * and hashCode.
     */
    public PlanVariable[] getKeys()
    {
        return keys;
    }
    
    /**
     * under the same conditions than @see removeDuplicates()
     * this node does not cause duplicates.
     * @return always false for BIND_ACCESS
     */
    public boolean removeDuplicates() { return false; }    
    public boolean isDuplicateSensitive() { return false; }
    
    /** @return BIND_ACCESS */
    public final NodeType getNodeType()
    {
        return NodeType.BIND_ACCESS;
    }

    public boolean consumeMemory()
    {
        return false;
    }

    /**
     * does not work for bind-accesses.
     * @param keys    see PlanNode#doCanProduceOrder(PlanVariable[],int[])
     * @param orders  see PlanNode#doCanProduceOrder(PlanVariable[],int[])
     * @return        always -1 for every order
     */
    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
      throws LeSelectException
    {
      // Gives one -1 per requested order, whatever the keys are, so a bind access never reports
      // that it can deliver an ordering.
      int[] result = new int[orders.length];
      Arrays.fill(result, -1);
      return result;
    }

    /**
     * delegate to ScanAccessNode
     * @see ScanAccessNode#toQueryPlan(QueryPlanFactory)
     */
    protected QueryPlan toQueryPlan (
                                  QueryPlanFactory theQPFactory,
                                  boolean stillLocal)
      throws LeSelectException
    {
      // A bind access is only built as a non-local plan, and a request made while still local is
      // reported as an internal optimizer error.
      if (stillLocal)
      {
        throw NewOptimizerExceptionHelper.internalError("BindAccessNode cannot be local");
      }
      
      // compute keys for QPF::genSubmittableBindAccess
      QueryTable theTable = getTable();
      TableMetaData theMetaData = theTable.getTableMetaData();
      int nbColumns = theMetaData.getColumnCount();
      int[] columnTypes = new int[nbColumns];
      String[] columnNames = new String[nbColumns];
      int nbKeys = 0;
      int indexColumns, indexBindings;
      // The first pass counts the bound columns. Because keys is indexed by table column, it needs
      // at least as many entries as the table has columns, or this loop fails with an index error.
      for (indexColumns = 0; indexColumns < nbColumns; indexColumns++)
      {
        columnTypes[indexColumns] = theMetaData.getColumnType(indexColumns);      
        columnNames[indexColumns] = theMetaData.getColumnName(indexColumns);
        if (keys[indexColumns] != null)
          nbKeys++;
      }
      int[] bindings = new int[nbKeys];
      indexBindings = 0;
      // The second pass lists bound column positions in ascending order. For example, keys [null,
      // k1, null, k3] gives bindings [1, 3].
      for (indexColumns = 0; indexColumns < nbColumns; indexColumns++)
      {
        if (keys[indexColumns] != null)
        {
            bindings[indexBindings++] = indexColumns;
        }
      }
      
      // The read itself is planned as a plain scan of the same table, which is then wrapped with
      // the bound positions and the retained columns.
      return theQPFactory.genSubmitableBindAccess(new ScanAccessNodeImpl( this,
                                          getTable(),
                                          getPlanTree().getQueryContext(),
                                          null).toQueryPlan(theQPFactory),
                                         bindings, 
                                         computeColumnsToRetain()
                                         );
    }

    // toIndentedString() is already defined in AccessNodeImpl.
    // This here is an overriding method.
    protected final String toIndentedString (String prefix)
    {
      StringBuffer sb = new StringBuffer();
      sb.append(prefix + "(BindAccess on");
      sb.append(getLocalization());
      sb.append("\n");
      sb.append(prefix + "     "+ getTable().toString());

      sb.append(prefix + "keys: ");
      for (int i = 0; i < keys.length; i++)
      {
        sb.append(" " + keys[i]);
        if (keys[i] != null)
          sb.append(" "  + keys[i].getClass());
      }
      sb.append("\n");
      sb.append(prefix + "    {" + getVariablesToRetain() + "}");
      sb.append("\n");
      sb.append(prefix + ")");
      return sb.toString();
    }

    /**
     * consider the keys
     */
     
    public boolean equals(Object alter)
    {
      // Requires exactly the same runtime class, so a subclass instance never equals this one.
      // Arrays.equals then compares keys slot by slot, with null matching null, before the
      // inherited checks run.
      if ((alter == null) || (! alter.getClass().equals(this.getClass())))
        return false; // nope
        
      return Arrays.equals(keys, ((BindAccessNodeImpl)alter).keys) && super.equals(alter);
    }

    /**
     * consider the keys
     */
    public final int hashCode()
    {

      // Starts from the inherited hash and folds in each slot in order. The shift runs after every
      // slot, including null ones, so a key's column position affects the result. Equal key arrays
      // still give equal hashes, which keeps hashCode consistent with equals.
      int theResult = super.hashCode();
      int nbKeys = keys.length;
      for (int indexKeys=0; indexKeys<nbKeys; indexKeys++)
      {
        PlanVariable theKey = keys[indexKeys];
        if(theKey != null)
          theResult ^= theKey.hashCode();
        theResult = theResult << 3 | theResult >> 27; // bitwise rotation to left
      }
      return theResult;
    }

    BindAccessNodeImpl (  PlanTreeImpl aPlanTree, 
                          QueryTable aTable,
                          QueryContext queryContext,
                          PlanVariable[] inputKeys,
                          Vector theOutputVariables,
                          BindingPattern theBindingPattern)
      throws LeSelectException
    {
      super(aPlanTree, aTable, queryContext, theBindingPattern);
      // The caller's array reference is stored as is; later changes to it change this node's keys.
      keys = inputKeys;

      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S("BA_NODE is created with keys:" + keys);
      }
    }

}
