package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Vector;

/**
 * @brief Ordered Union algebra plan node interface
 */
final class OrderedUnionNodeImpl extends UnionNodeImpl
    implements OrderedUnionNode {

  // Attributes
  // ----------

  /** ordering keys indexes
   */
  private int[] keyIndexes;

  /** Keys global order
   */
  private int[] keysOrder;

  /** keys collation
   */
  private Collation collation;

  // Methods
  // -------

  /** Get the type of this node
   * @return NodeType.ORDERED_UNION
   */
  public final NodeType getNodeType() {
    return NodeType.ORDERED_UNION;
  }

  /** Get the sort keys
   * @return  sort keys
   */
  public PlanSetVariable[] getKeys() {
    PlanSetVariable[] keys = new PlanSetVariable[keyIndexes.length];
    for (int i = 0; i < keyIndexes.length; i ++)
      keys[i] = variables[keyIndexes[i]];
    return keys;
  }

  /** Set the sort keys
   * @param newKeys  sort keys
   * @throws LeSelectException
   */
  public void setKeys(PlanSetVariable[] newKeys) throws LeSelectException {
    int[] newKeyIndexes = new int[newKeys.length];
    for (int newKi = 0; newKi < newKeys.length; newKi++) {
      int i = 0;
      for (i = 0; i < variables.length ; i ++) {
        if (newKeys[newKi].equals(variables[i])) {
          newKeyIndexes[newKi] = i;
          break;
        }
      }
      // The inner loop only reaches variables.length when no match was found; keyIndexes is left
      // unchanged in that case.
      if (i == variables.length)
        throw NewOptimizerExceptionHelper.internalError("OrdereUnionNode: try to set a key " +
                               "with a none existing set variable");
    }
    // Assigned only after every key resolves, so a failure leaves the old keys in place.
    keyIndexes = newKeyIndexes;
  }

  /** Get the sort keys order
   * @return  sort keys order
   */
  public int[] getKeysOrder() {
    return keysOrder;
  }

  /** Set the sort keys order
   * @param newKeysOrder keys order
   */
  public void setKeysOrder(int[] newKeysOrder) {
    keysOrder = newKeysOrder;
  }

  /** Turn this plan node into a query plan.
   *
   * @param theQPFactory Query plan factory
   * @param stillLocal indicate whether this query have been
   * submitted to a remote node or not.
   * @return a query plan corresponding to this plan node, and the sub-tree under this node if any.
   * @throws LeSelectException on any compiling error
   */
  protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal)
    throws LeSelectException
  {
    // Compile subquery plans of the subnodes
    PlanNodeImpl[] theSubnodes = doGetSubnodes();
    int nbSubnodes = theSubnodes.length;
    QueryPlan[] subQPs = new QueryPlan[nbSubnodes];
    for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++)
    {
      subQPs[indexSubnodes] = subToQueryPlan(theQPFactory, stillLocal, theSubnodes[indexSubnodes]);
    }

    // Compute result types info
    int[] resultTypes = computeResultTypes(theSubnodes);

    // Use the node collation for every key
    Collation[] collations = new Collation[keysOrder.length];
    for (int i =0; i < collations.length; i ++) {
      collations[i] = collation;
    }

    // Compute keysOrder array, an unspecified order is turned into ascending
    boolean[] bKeysOrders = new boolean[keysOrder.length];
    for (int i = 0 ; i < bKeysOrders.length ; i++ ) {
      // Codes 0 and 1 give ascending; anything larger gives descending.
      bKeysOrders[i] = (keysOrder[i] <= 1); // Ascending order if unspecified
    }
    // Make the query plan (1: union set operator)
    if (stillLocal)
    {
      // The first argument 1 picks the union set operator.
      return theQPFactory.genExecutableOrderedSet(1,
                                           subQPs,
                                           keyIndexes,
                                           bKeysOrders,
                                           resultTypes,
                                           collations,
                                           computeColumnsToRetain());
    }else
    return theQPFactory.genSubmitableOrderedSetOperator(subQPs,
                                                      1,
                                                      keyIndexes,
                                                      bKeysOrders,
                                                      computeColumnsToRetain());
  }

  /** Gives a diagnostic about this Plan Node
   * @return a String describing this PlanNode
   */
  protected final String toIndentedString(final String prefix)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(prefix + "(OrderedUnion on ");
    sb.append(getLocalization());

    PlanNodeImpl[] theSubnodes = doGetSubnodes();
    for (int indexSubnodes = 0; indexSubnodes < theSubnodes.length; indexSubnodes++)
    {
      sb.append("\n");
      PlanNodeImpl theSubnode = theSubnodes[indexSubnodes];
      if (theSubnode == null)
      {
        sb.append(prefix + "    " + "null");
      } else
      {
        sb.append(theSubnode.toIndentedString(prefix + "    "));
      }
    }
    sb.append("\n");
    Vector res = new Vector();
    try
    {
      // When output variables cannot be read, the error is noted in the text and an empty list is
      // printed.
      res = doGetOutputVariables();
    } catch (LeSelectException e)
    {
      sb.append(" LeSelectException");
    }
    sb.append("[UNION VARS: ");
    for (int i = 0; i < res.size(); i++)
    {
      PlanSetVariable unionVar = (PlanSetVariable) res.get(i);
      sb.append(unionVar);
      // A star marks a variable that is a sort key.
      if (isKey(i))
      {
        sb.append("*");
      }
      if (i < res.size() - 1)
      {
        sb.append(",");
      }
    }

    sb.append("\n]\n");
    sb.append(prefix + "    "
              + getVariablesToRetain());
    sb.append("\n");
    sb.append(prefix + ")");
    return sb.toString();
  }

  /** Returns true if the variable at the given position is a ordred union key
   * @param variablePos position to test
   */
  private boolean isKey(final int variablePos)
  {
    for (int i = 0; i < keyIndexes.length; i++)
    {
      if (keyIndexes[ i ] == variablePos)
      {
        return true;
      }
    }
    return false;
  }

  // Constructor
  // -----------
  /** Constructor for OrderedUnionNode
   * @param aParent the parent node for this plan tree
   * @param aPlanTree the plan tree on which this ordered union is constructed
   * @param collation keys collation
   */
  private OrderedUnionNodeImpl(PlanNodeImpl aParent, PlanTreeImpl aPlanTree, Collation collation)
      throws LeSelectException {
    super (aParent, aPlanTree);
    this.collation = collation;
  }

  OrderedUnionNodeImpl(PlanTreeImpl aPlanTree, Collation collation)
      throws LeSelectException {
    // The node starts with no parent; keys and orders are unset until doPushOrder or the setters
    // run.
    this(null, aPlanTree, collation);
  }

  protected PlanNode doPushOrder(final PlanVariable[] keys, final int[] orders)
      throws LeSelectException {
    // Impose an order on the subnodes
    PlanNode[] subnodes = getSubnodes();
    PlanNode[] newSubnodes = new PlanNode [subnodes.length] ;
    for (int sni = 0 ; sni < subnodes.length ; sni ++) {
      // The keys to impose are the equal variable of the union variables
      PlanVariable[] subKeys = new PlanVariable [keys.length];
      for (int i = 0 ; i < keys.length ; i ++) {
        PlanSetVariable keyS = getEqualVariable(keys [i]);
        if (keyS == null)
          throw NewOptimizerExceptionHelper.internalError("equal Plan Set Variable not found int Union");
        // Each union variable holds one member variable per subnode, taken by subnode index.
        subKeys[i] = (keyS.getVariables())[sni];
      }
      // Also as we will eventually use the setSubNode method of this
      // union node we first orphan the subnode. This ensures the setSubNode
      // method will be called only with orphan subnodes.
      subnodes[sni].makeOrphan();
      newSubnodes[sni] = subnodes [sni].pushOrder(subKeys, orders);
    }
    setSubnodes(newSubnodes);
    // Impose the keys
    PlanSetVariable[] newKeys = new PlanSetVariable[keys.length];
    for (int i = 0 ; i < keys.length ; i ++) {
      newKeys[i] = getEqualVariable(keys [i]);
        if (newKeys [i] == null)
          throw NewOptimizerExceptionHelper.internalError("equal Plan Set Variable not found int Union");
    }
    setKeys(newKeys);
    // The order array is stored as given, not copied.
    setKeysOrder(orders);
    return this;
  }
  
  public int[] canProduceOrder(PlanVariable[] keys, int[] orders)
      throws LeSelectException {
    // No order is reported when the node collation differs from the plan tree comparison collation
    if (!getPlanTree().getCompCollation().equals(collation)) {
      return null;
    } 
    return super.canProduceOrder(keys, orders);
  }
}
