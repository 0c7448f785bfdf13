package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * @brief Order by plan node <p>
 * An order by plan node represent orderings on plan variables. <p>
 * An order by node has only one child (which corresponds to the result set on which
 * the order by is performed). For a more complete documentation on plan tree,
 * see {@link PlanTree}
 */

public class OrderByNodeImpl
    extends PipeNodeImpl
    implements OrderByNode {

  // Attributes
  // ----------

  /** Sorting keys
   */
  private PlanVariable[] keys;

  /** Sorting keys order
   */
  private int[] keysOrder;

  // Methods
  // -------

  /** List the variable used by this plan node
   * @return The variable used by this plan node
   */
  public final List getUsedVariables() {
    // Keys come back in sort order; the returned Vector is new on each call, so changing it leaves
    // the keys untouched.
    List theResult = new Vector();
    for (int i = 0; i < keys.length; i ++)
      theResult.add(keys[i]);
    return theResult;
  }

  /** Get the sorting keys
   * @return the sorting keys
   */
  public PlanVariable[] getKeys() {
    // The live array is returned, so writes through it change this node's keys.
    return keys;
  }

  /** Set the sorting keys
   * @param newKeys sorting keys
   */
  public void setKeys(PlanVariable[] newKeys) {
    // keysOrder is left as it was; callers must keep it the same length as the keys, or
    // doCanProduceOrder, hashCode and printOrder may index past an end.
    this.keys = newKeys;
  }

  /** Get the sorting keys Order
   * @return the sorting keys order
   */
  public int[] getKeysOrder() {
    return keysOrder;
  }

  /** Set the sorting keys Order
   * @param newOrders sorting key order
   */
  public void setKeysOrder(int[] newOrders) {
    this.keysOrder = newOrders;
  }

  /** Get the type of this node
   * @return NodeType.ORDER_BY
   */
  public NodeType getNodeType() {
    return NodeType.ORDER_BY;
  }

  /** Indicate if this node consumes memory
   * @return true
   */
  public boolean consumeMemory() {
    return true;
  }

  /** Compute the cost of this PlanNode (private part)
   * @return A cost info object describing the cost of this node
   * @throws LeSelectException on internal error
   */
  public CostInfo computeCost() throws LeSelectException {
    // Cost is taken to be the child's cost; the sort adds nothing to it.
    return getSubnode().computeCost();
  }

  /** Indicate whether this plan node can produce the requested order (protected part of the method)
   * @param keys the requested sort keys
   * @param orders the requested sort keys order
   * @return the order produced for each requested key, -1 where none is produced
   * @throws LeSelectException on internal error
   */
  protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
      throws LeSelectException {
    // The result is sized on the requested orders and has one entry per requested key.
    int[] result = new int[ orders.length ];
    Arrays.fill(result, -1);

    // pos counts the leading keys that match; keys after the first mismatch get the requested
    // order unchanged.
    int pos = 0;
    for (int i = 0; (i < keysOrder.length)
             && (i < keys.length)
             ; i ++) {
      // A key conflicts when the variables differ, or when both orders are given (non-zero) and
      // differ; 0 on either side means unspecified and fits any order.
      if ((!this.keys[i].equals(keys[i]))
              ||((keysOrder[i] != 0)&&(orders[i] != 0)&&(keysOrder[i] != orders[i]))) {
        // Stop precessing further keys
        pos = keys.length;
        break;
      } else {
        // An unspecified request takes this node's order; for example request 0 against node 2
        // gives 2.
        result[i] = (orders[i] == 0 ? keysOrder[ i ] : orders[ i ]);
        pos ++;
      }
    }
    // Only runs when the loop stops because keysOrder is shorter than the request, since a
    // mismatch sets pos to keys.length.
    if (pos < keys.length)
    {
      for (int i = pos; i < keys.length; i++)
      {
        result[ i ] = orders[ i ];
      }
    }
    return result;
  }

  /** Push order
   * @param keys sort key to push (or partially push)
   * @param orders order for these sort keys
   * @return The the the resulting node
   */
  protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders) {
    // A longer request replaces the keys outright, and the old orders only fill in gaps where the
    // request gave 0.
    if (keys.length > this.keys.length)
    {
      // Replace the order by keys and orders with imposed keys and orders,
      // completing incompletly specified orderings
      int[]newOrders = new int[ orders.length ];
      for (int i = 0; i < orders.length; i ++)
      {
        newOrders[ i ] = orders[ i ];
      }
      this.keys = keys;
      for (int i = 0; i < keysOrder.length; i ++)
      {
        // The i bound guards against keysOrder being longer than the request.
        if ((i < newOrders.length) && (newOrders[i] == 0))
        {
          newOrders[ i ] = keysOrder[ i ];
        }
      }
      this.keysOrder = newOrders;
    }
    else
    {
      // A request no longer than the keys only fills unspecified orders; the keys themselves and
      // any given orders stay as they are.
      for (int i = 0; i < keys.length; i ++)
      {
        if ((i < keysOrder.length) && (keysOrder[ i ] == 0))
          keysOrder[ i ] = orders[ i ];
      }
    }
    return this;
  }

  /** Indicate whether this plan node has the requested key
   * @param candidateKey the requested key
   * @param filters the requested selection filters
   * @return true iff this plan node has the requested key
   * @throws LeSelectException
   */
  public boolean hasKey(List candidateKey, List filters) throws LeSelectException {
    PlanNode subnode = getSubnode();
    if (subnode == null)
      throw NewOptimizerExceptionHelper.internalError("order node  on no children");
    CandidateKey possibleCandidateKey =
        getPossibleKey(candidateKey, filters);
    // hasKey is cached as 1 (yes), 0 (no) or anything else (unknown); only an unknown value asks
    // the subnode, and the answer is stored.
    int hasKey = possibleCandidateKey.hasKey();
    if (hasKey == 1)
      return true;
    else if (hasKey == 0)
      return false;
    else {
      boolean subNodeHasKey = subnode.hasKey(candidateKey, filters);
      possibleCandidateKey.setHasKey(subNodeHasKey ? 1 : 0);
      return subNodeHasKey;
    }
  }

  /** Turn this plan node into a query plan.
   *
   * @param theQPFactory Query plan factory
   * @param stillLocal indicate whether this query have been
   * submitted to a remote node or not.
   * @return a query plan corresponding to this plan node, and the sub-tree under this node if any.
   * @throws LeSelectException on any compiling error
   */
  public QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal)
   throws LeSelectException {
    // Computed before the subnode is compiled, so it reflects this node's retained variables.
    int[] columnsToRetain = computeColumnsToRetain();

    // Compile subquery plans of the subnodes
    PlanNodeImpl subnode = doGetSubnode();
    QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal, subnode);

    // Compute conversion info
    Vector theSubPlanOutputVector = subnode.getOutputVariables();
    int nbKeys = keys.length;
    int[] subPlanIndices = new int[nbKeys];
    int[] conversionTypes = new int[nbKeys];
    Collation[] collations = new Collation[nbKeys];
    for (int indexKeys = 0; indexKeys < nbKeys; indexKeys ++) {
      PlanVariable theKey = keys[indexKeys];
      int theIndice = -1;
      // Each key is found by position in the child's output, because the sort operator works on
      // column indices.
      for (int i = 0 ; i < theSubPlanOutputVector.size(); i ++) {
        PlanVariable v = (PlanVariable) theSubPlanOutputVector.get(i);
        if (v.equals(theKey)) {
          theIndice = i;
          break;
        }
      }
      // A key missing from the child's output means the tree is inconsistent, so compiling stops.
      if (theIndice < 0)
        throw NewOptimizerExceptionHelper.internalError("Order by: key not found in sub plan output vector");
      else {
        subPlanIndices[indexKeys] = theIndice;
      }
      conversionTypes[indexKeys] = theKey.getType();
      // Every key shares the node's single collation, which may be null.
      collations[indexKeys] = collation;
    }

    // Build the query plan
    int[] newColumnsToRetain = columnsToRetain;
    // A null retain list is passed on as is; otherwise the sort columns must be kept so the sort
    // can read them, even when they are not output.
    if (columnsToRetain != null) { // Need to add the sort key columns
      // that are not retained
      ArrayList additionalCR = new ArrayList();
      for (int i = 0; i < subPlanIndices.length; i ++) {
        boolean found = false;
        for (int j = 0 ; (! found) && j < columnsToRetain.length; j ++) {
          if (columnsToRetain[j] == subPlanIndices[i])
            found = true;
        }
        if (! found) {
          additionalCR.add(new Integer(subPlanIndices[i]));
        }
      }
      // Cat array list to add the columns needed
      if (additionalCR.size() > 0) {
        // Extra columns go after the original ones, so the positions of the retained columns do
        // not move.
        newColumnsToRetain = new int [columnsToRetain.length + additionalCR.size()];
        for (int i = 0 ; i < columnsToRetain.length ;  i ++) {
          newColumnsToRetain[i] = columnsToRetain[i];
        }
        for (int i = 0 ; i < additionalCR.size() ; i ++) {
          newColumnsToRetain[i+columnsToRetain.length] =
              ((Integer) additionalCR.get(i)).intValue();
        }
      }
    }
    // Build a boolean array with "true" for "ASC"
    // or 0 (unspecified)
    boolean[] orders = new boolean[keysOrder.length];
    for (int i = 0 ; i < keysOrder.length ; i ++) {
      // Order codes 0 (unspecified) and 1 sort ascending; 2 and above sort descending.
      if (keysOrder[i] <= 1) {
        orders[i] = true;
      }  else {
        orders[i] = false;
      }
    }
    // Only the local plan gets conversion types and collations; the submitted plan gets indices,
    // orders and retained columns.
    if (stillLocal)
      return theQPFactory.genExecutableOrderBy(subQP, subPlanIndices,
                                               orders,
                                               conversionTypes, collations, newColumnsToRetain);
    else
      return theQPFactory.genSubmitableOrderBy(subQP, subPlanIndices,
                                               orders,newColumnsToRetain);
  }

  /** Compares two plan nodes for semantic equality
   * @param alter alternative plan node to compare with this node
   * @return true iff  [alter] is a semantic copy of this plan node
   * (semantic equality : same algebraic meaning)
   */
  public final boolean equals(final Object alter)
  {
    // Nodes of different runtime classes are never equal, even with the same keys.
    if ((alter == null) || !alter.getClass().equals(getClass()))
    {
      return false;
    }
    OrderByNodeImpl alterOrderByNode = (OrderByNodeImpl) alter;

    return
        Arrays.equals(keys, alterOrderByNode.keys)
        && Arrays.equals(keysOrder, alterOrderByNode.keysOrder)
        && super.equals(alter);
  }

  /** Compute the hashcode for a plan node. A plan node and all hic copies
   *  logically same must have the same hashcode.
   * @return the hashcode value for this plan node
   */
  public final int hashCode()
  {
    int theResult = super.hashCode();
    for (int i = 0; i < keys.length; i ++)
      theResult ^= keys[i].hashCode() ^ keysOrder[i];
    return theResult;
  }

  /** Gives a diagnostic about this Plan Node
   * @return a String describing this PlanNode
   */
  protected final String toIndentedString(String prefix) {
    StringBuffer sb = new StringBuffer();
    sb.append(prefix + "(OrderBy on ");
    sb.append(getLocalization());
    sb.append("\n");
    sb.append(((PlanNodeImpl) getSubnode()).toIndentedString(prefix + "    "));
    sb.append("\n");
    sb.append(prefix + "    "
              + printOrder());
    sb.append("\n");
    sb.append(prefix + "    {" + getVariablesToRetain() + "}");
    sb.append("\n");
    sb.append(prefix + ")");
    return sb.toString();
  }

  /** Pretty print orders
   * @return each key followed by ASC, DESC or UNSP (unspecified), in brackets
   */
  private String printOrder()
  {
    StringBuffer sb = new StringBuffer("[");
    for (int i = 0; i < keysOrder.length; i++)
    {
      if (i > 0)
        sb.append(", ");
      // Iterates on keysOrder while reading keys, so both arrays must be the same length.
      sb.append(keys[i] + " ");
      if (keysOrder[i] == 1)
        sb.append("ASC");
      else if (keysOrder[i] == 2)
        sb.append("DESC");
      else
        sb.append("UNSP");
    }
    sb.append("]");
    return sb.toString();
  }

  /** Collation used to order keys
   */
  private Collation collation = null;

  // Constructor
  // -----------
  /** Makes a new order by plan node
   * @param aPlanTree the plan tree on which this order by is constructed
   * @param theVariables an array of variable, the sorting keys
   * @param collation collation to use for each key (can be null)
   * @throws LeSelectException on error
   */
  OrderByNodeImpl(PlanTreeImpl aPlanTree, PlanVariable[] theVariables,
                  int[] orders, Collation collation)
      throws LeSelectException {
    // The node is built without a parent; it is attached later.
    super(null, aPlanTree);
    this.collation = collation;
    // Avoid duplicate keys
    ArrayList variables = new ArrayList();
    ArrayList ordersL = new ArrayList();
    // Only the first copy of a key is kept, with its order; for example keys (a,b,a) with orders
    // (1,0,2) become (a,b) with (1,0).
    for (int i = 0; i < theVariables.length; i ++)
      if (! variables.contains(theVariables[i])) {
        theVariables[i].setPlanTree(aPlanTree);
        variables.add(theVariables[i]);
        ordersL.add(new Integer(orders[i]));
      }
    keys =
           (PlanVariable[]) variables.toArray(new PlanVariable[variables.size()]);
    keysOrder = new int[keys.length];
    for (int i = 0 ; i < keysOrder.length ; i ++) {
      keysOrder[i] = ((Integer) ordersL.get(i)).intValue();
    }
  }

  /** Constructor for OrderByNode
   * @param aPlanTree the plan tree on which this order by is constructed
   * @param aParent the parent node for this plan tree
   * @param theVariables an array of variable, the sorting keys
   */
  OrderByNodeImpl(PlanTreeImpl aPlanTree, PlanNodeImpl aParent,
                  PlanVariable[] theVariables,
                  boolean[] orders, Collation collation) throws LeSelectException {
    super(aParent, aPlanTree);
    this.collation = collation;
    // Avoid duplicate keys
    ArrayList variables = new ArrayList();
    ArrayList ordersL = new ArrayList();
    // Same first-copy rule as the int constructor; true maps to 1 (ascending) and false to 2
    // (descending).
    for (int i = 0; i < theVariables.length; i ++)
      if (! variables.contains(theVariables[i])) {
        theVariables[i].setPlanTree(aPlanTree);
        variables.add(theVariables[i]);
        ordersL.add(new Boolean(orders[i]));
      }
    keys =
           (PlanVariable[]) variables.toArray(new PlanVariable[variables.size()]);
    keysOrder = new int[keys.length];
    for (int i = 0 ; i < keysOrder.length ; i ++) {
      boolean val = ((Boolean) ordersL.get(i)).booleanValue();
      if (val)
        keysOrder[i] = 1;
      else
        keysOrder[i] = 2;
    }
  }

  /** Get the "column info" corresponding to a plan variable (relative
   * to the child node).
   * @param variable a list of plan variables
   * @return the ColumnInfo for that variable
   * @throws LeSelectException if the variable was not found
   */
  public ColumnInfo getColumnInfo(PlanVariable variable)
      throws LeSelectException {
    PlanNode subnode = getSubnode();
    return subnode.getColumnInfo(variable);
  }

  /** Gets underlying constraints in SQL level equivalent to given plan variable
   * and put them into the given list
   * @param var variable to solve
   */
  public void getUnderlyingConstraints(PlanVariable var, List result)
      throws LeSelectException {
    PlanNode subnode = getSubnode();
    subnode.getUnderlyingConstraints(var, result);
  }

  /**
   * An order by neither removes duplicates nor depends on them.
   */
  public boolean removeDuplicates() {
    return false;
  }

  public boolean removeDuplicates(List variables) {
    return false;
  }

  public boolean isDuplicateSensitive() {
    return false;
  }

  public boolean isPSJNode() {
    return false;
  }

  /**
   * A selection can move below a sort without changing the result.
   */
  public boolean canPushSelectionUnder() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public PlanNode pushNullRejectedVars(List nullRejectedVars)
      throws LeSelectException {
    return defaultPushNullRejectedVars(nullRejectedVars);
  }

  /**
   * Returns this when repeated keys were dropped and null when nothing changed, so callers can
   * tell whether a rewrite took place.
   */
  public PlanNode simplify() throws LeSelectException {
    // Remove any given key mentioned twice, or more.
    List newKeys = new ArrayList();
    List newOrders = new ArrayList();
    int nbKeepedKeys = 0;
    for (int i = 0 ; i < keys.length ; i ++) {
      PlanVariable key = keys[i];
      if (! newKeys.contains(key)) {
        newKeys.add(key);
        newOrders.add(new Integer(keysOrder[i]));
        nbKeepedKeys++;
      }
    }
    if (nbKeepedKeys < keys.length) {
      keys = (PlanVariable[]) newKeys.toArray(new PlanVariable[0]);
      keysOrder = new int [keys.length];
      for (int i = 0 ; i < newOrders.size() ; i ++)
        keysOrder[i] = ((Integer) newOrders.get(i)).intValue();
      return this;
    }
    return null;
  }

  public void attachStatistics() {
    // Statistics come straight from the child, since a sort leaves row counts unchanged.
    addOrReplaceAnnotation(new TransparentStatisticsAnnotation(this));
  }

  /**
   * Get sort collation
   * @return the collation of this node, can be null
   */
  public Collation getCollation() {
    return collation;
  }
}
