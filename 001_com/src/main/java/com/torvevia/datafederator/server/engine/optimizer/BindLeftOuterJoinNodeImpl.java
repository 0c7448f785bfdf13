package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This node correspond to a left outer join when the accessed contains query
 * limitations.
 * It results in a special QPL operation, which evaluates a query on the right of the
 * OBJ for every key value, or set of key values, present in the LOBJ.
 * This non symetrical behaviour requires to be a specific class.
 */
class BindLeftOuterJoinNodeImpl extends BindJoinNodeImpl implements CommonOJoinNode {

  /* --- Constructor -------------------------------------------------------------- */
  /** Constructor
   * @param aPlanTree the containing plan.
   * @param inKeys Variables used in bind on the right.
   */
  BindLeftOuterJoinNodeImpl(PlanTreeImpl aPlanTree, PlanVariable[] inKeys, QueryTable aTable)
            throws LeSelectException {
    // Keys are indexed by column of the bound table, so entries may be null for columns not bound
    // from the left side.
    super(aPlanTree, inKeys, aTable);
  }

  /* --- CommonOJoinNode Interface implementation --------------------------------- */

  /** @return the outer join type code of a left bind outer join. */
  public int getOuterJoinType() {
      // The same code is passed as the last argument of the statistics annotation in
      // attachStatistics; change both together.
      return CommonOJoinNode.LEFT;
  }

  /* --- PlanNodeImpl redefinition ----------------------------------------------*/

  /** Tool for to<querYPlan> of subclasses. Generate a Left outer join from a bind using
   * expressions, and a table.
   * @param theQPFactory QueryPlanFactory used tu generate the LeftBindOuterJoin.
   * @param stillLocal boolean indicating if the join will be executed on the server
   * (i.e. a Java join in the preceding name).
   */
  protected final QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal)
              throws LeSelectException {
    PlanNodeImpl  leftSubnode = doGetLeftSubnode();
    PlanNodeImpl  rightSubnode = doGetRightSubnode();
    QueryPlan leftQP = subToQueryPlan(theQPFactory, stillLocal, leftSubnode);
    // The right side is always planned as non-local, whatever stillLocal says, because it is the
    // query evaluated for each key value.
    QueryPlan rightQP = rightSubnode.toQueryPlan(theQPFactory, false);

    Vector leftVariables = leftSubnode.getOutputVariables();
    int    nbLeftVars    = leftVariables.size();
    Vector rightVariables = rightSubnode.getOutputVariables();
    // The key array has one slot per table column, so this count bounds both loops below.
    int nbTableVariables  = table.getTableMetaData().getColumnCount();

    // Count keys
    int nbKeys = 0;
    for (int i = 0; i < nbTableVariables; i++) {
      if (keys[i] != null) {
        nbKeys++;
      }
    }

    // Then compute output variables for left and right side
    // Find keys
    int[] keysIndexesForQPF = new int[nbKeys];
    // Parallel to the table columns, with -1 for unbound columns; with keys found at left
    // positions 3 and 1, it reads {3, -1, 1, -1}.
    int[] keysIndexesInTable = new int[nbTableVariables];
    int   indexKeys          = 0;
    int   indexInLSubtree, indexColumns;

    for (indexColumns = 0; indexColumns < nbTableVariables; indexColumns++) {
      PlanBindJoinVariable theKey = keys[indexColumns];
      if (theKey != null) {
        indexInLSubtree = leftVariables.indexOf(theKey.getLeftVariable());
        // Every key must come from a left output variable, or the per-row bind query could not be
        // fed.
        if (indexInLSubtree < 0)
          throw NewOptimizerExceptionHelper.internalError("Key to access bound table in OBJ is unavailable");
        keysIndexesInTable[indexColumns] = indexInLSubtree;
        keysIndexesForQPF[indexKeys++] = indexInLSubtree;
      }
      else {
        keysIndexesInTable[indexColumns] = -1;
      }
    }

    Vector variablesToRetain = getVariablesToRetain();
    int[] columnsToRetain;

    // A null list means no projection was requested, so every left, key and right column is kept.
    if ( variablesToRetain == null){
      columnsToRetain = computeCTRWithoutProjection(nbLeftVars, rightVariables, keysIndexesInTable);
    }
    else{
      columnsToRetain = computeCTRWithProjection(variablesToRetain, keys, leftVariables,
                                  rightVariables, keysIndexesInTable);
    }

    // Both branches pass the same arguments; only the place where the join is run differs.
    if (stillLocal) {
      return (theQPFactory.genExecutableLeftBindOuterJoin(leftQP, table.getSource(),
                             rightQP, keysIndexesForQPF, columnsToRetain));
    }
    else {
      return (theQPFactory.genSubmitableLeftBindOuterJoin(leftQP, table.getSource(),
                             rightQP, keysIndexesForQPF, columnsToRetain));
    }
  }

  /* --- Implementation of PlanNodeImpl abstract methods -------------------------- */

  /** Compute the list of available variables.
   * @return an ordered list of available variables (automatically sorted and
   * without duplicates).
   */
  protected final Vector doGetOutputVariables() throws LeSelectException {
    // Output order is left variables, then right-side key variables in table column order, then
    // right variables; column positions computed elsewhere depend on this order.
    Vector theResult = getLeftSubnode().getOutputVariables();
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null) {
        theResult.add(keys[i].getRightVariable());
      }
    }
    theResult.addAll(getRightSubnode().getOutputVariables());
    return theResult;
  }

  /** Compute the list of available variables.
   * @param outputVariables the returned list of available variables
   * (automatically sorted and without duplicates).
   */
  protected final void doGetOutputVariables(List outputVariables) throws LeSelectException {
    // Must produce the same order as the Vector version above.
    outputVariables.addAll(getLeftSubnode().getOutputVariables());
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null) {
        outputVariables.add(keys[i].getRightVariable());
      }
    }
    outputVariables.addAll(getRightSubnode().getOutputVariables());
  }

  /** @return underlying constraints on the variable. */
  public void getUnderlyingConstraints(PlanVariable var, List result)
              throws LeSelectException {
    List cpOutput = getLeftSubnode().getOutputVariables();
    PlanVariable cpVar = var.searchEqualVariable(cpOutput);
    // Only left-side variables report constraints; a right-side variable gets nothing added, since
    // outer join rows may carry nulls there.
    if (cpVar != null) {
      getLeftSubnode().getUnderlyingConstraints(cpVar, result);
      return;
    }
  }

  /** Searches for this node at lowest possible position the variables that are null
   * rejected in the results vector
   * The eliminiation of null values cannot occur in the LOBJ, so they are not added.
   * They are pushed in the left subnode however.
   * @param nullRejectedVars the null rejected variables, field will be then empty and
   * setted with the set of null rejected <b>on the right subnode</b> at the lowest
   * point they occur
   * @return the new node after this operation (modification of the former as in
   * <tt>pushSelection</tt>)
  */
  public PlanNode pushNullRejectedVars(List nullRejectedVars)
            throws LeSelectException {

    // search the null rejected vars of the left subnode
    List leftNullRejectedVars = getLeftSubnode().getProducedVariablesIn(nullRejectedVars);
    // The second argument 0 selects the left subnode, so no null-rejected variable is pushed into
    // the right side.
    PlanNode result = defaultPushNullRejectedVars(leftNullRejectedVars, 0);

    // add null rejected vars only on the left subnode.
    for (int i = 0 ; i < leftNullRejectedVars.size() ; i++){
      // Left variables are appended without duplicates, so the caller's list only grows.
      if (!nullRejectedVars.contains(leftNullRejectedVars.get(i))){
        nullRejectedVars.add(leftNullRejectedVars.get(i));
      }
    }

    return result;

  }


  /** Tries to push the disjunction under this node set (modification of the former
   * as in <tt>pushSelection</tt>).
   * Returns <code>disjToPush</code> if the disjunction can be pushed under
   * this node set (discard it from the vector returned by getParents()) or
   * <code>disjToPush</code> remaining in the vector returned by
   * getParents().
   * The variables used by the disjunction may be not produced by the node set.
   *
   * Implemented on the left subnode side.
   */
  public Disjunction pushOnLeftSubnode(Disjunction disjToPush)
             throws LeSelectException {
    List disjVariables = disjToPush.getVariables();

    // control that push happened on left subnode
    PlanNode oldSubLnode = getLeftSubnode();
    // Returns the disjunction only when the left subnode outputs all of its variables; otherwise
    // null.
    if (oldSubLnode.getOutputVariables().containsAll(disjVariables) ){
      return disjToPush;
    }
    else{
      return null;
    }
  }


  /* --- PlanNode Interface Implementation ----------------------------------------*/

  /** Compute default statistical informations for internals nodes statistics.
      @see com.torvevia.datafederator.server.engine.optimizer.HashJoinStatisticsAnnotation
      @see com.torvevia.datafederator.server.engine.optimizer.AbstractNLJoinStatisticsAnnotation
  */
  public void attachStatistics() {
    List leftKeys = new ArrayList();
    List rightKeys = new ArrayList();
    int i;
    PlanVariable leftVar, rightVar;
    // Null key slots are skipped, so the two lists stay paired index by index.
    for (i=0; i<keys.length; i++) {
        if ( keys[i] != null ) {
            leftVar = (keys[i]).getLeftVariable();
            rightVar = (keys[i]).getRightVariable();
            leftKeys.add(leftVar);
            rightKeys.add(rightVar);
        }
    }

    addOrReplaceAnnotation( new HashJoinStatisticsAnnotation( this,
            leftKeys,
            rightKeys,
            new ArrayList(),
            HashJoinNode.OUTER_LEFT));
  }

  /**  Perform the equalization of variables onl the subnodes. <br>
   * This is important and different from standard join for two reasons. </br>
   * First in the no flatening case, bind variables on the right side have the same importance
   * as left variables. Secundly the values of variables on the right side are not the values
   * on the inner table, but the values tranferred into the bind query. If "bad quality"
   * values (which is possible on outer join) are used in the join condition, the values
   * used in the bind query could be incorrect (because they can be "fixed" in any way by
   * DBS server)
   */
  public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet) {
      // Each subnode is enriched on its own; no equality between left and right key variables is
      // added here.
      PlanNode[] subnodes = getSubnodes();
      // TODO see in enrichEquiSet of join if default behaviour can be used here
      for ( int i=0; i<subnodes.length; i++)
          subnodes[i].enrichEquiSetWithoutOJ(equiSet);
  }

}
