package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

/**
 * Implementation of a node convering a conjunction of relations. <em>AND</em>.
 */

public class BindingFunctionNodeImpl
  extends PipeNodeImpl
  implements BindingFunctionNode
{
  /*************************************************************************/
  /* Attributes                                                            */
  /*************************************************************************/

  /** Conjunction part of the formula associated with the expression. */
  private Conjunction      conjunction;

  /** Type of the node. */
  public final NodeType getNodeType() {return NodeType.BINDING_FUNCTION;}

  /**
  *	consumption of memory by this node.
  */
  public boolean consumeMemory() {
      // TODO check
      return false;
  }

  // --------------- Implementation of PlanFilter Interface ----------------------

  /**
   * Get a conjunct of this filter. Zero and higher. Note must be less than countDisjunctions()
   */
  public final Disjunction getDisjunction(int indexDisj) {
    return conjunction.getDisjunction(indexDisj);
  }

  /**
   * Get the list of variables used in the disjunction.
   */
  public final List getExprVariables(int indexDisj) {
    return conjunction.getDisjunction(indexDisj).getVariables();
  }

  /**
   * Get number of disjunctions in this filter.
   */
  public final int countDisjunctions() {
    return conjunction.countDisjunctions();
  }

  /** Add a disjunction to the filter.
   * 
   * @param aDisjunction  Disjunction to add to the filter.
   * @return <code>true</code> when <code>aDisjunction</code> has been added <br>
   * <code>false</code>  when <code>aDisjunction</code> has not been added.
   */
  public final boolean addDisjunction(Disjunction aDisjunction)
    throws LeSelectException
  {
    // Cached information is reset only when the disjunction was actually added.
    if (conjunction.addDisjunction(aDisjunction)) {
      resetCachedInfo();
      return true;
    }
    return false;
  }


  /**
   * Remove a disjunction from this node's content.
   * @return <code>true</code> when there is no more disjunctions (have to delete node)
   * <code>false</code> else.
   */
  public final boolean removeDisjunction(Disjunction aDisjunction)
    throws LeSelectException
  {
    // Removing a disjunction that is not present is an internal error, not a no-op.
    if (!conjunction.removeDisjunction(aDisjunction)) {
      throw NewOptimizerExceptionHelper.internalError(
        "disjunction to remove from filter cannot be found");
    }
    resetCachedInfo();
    // True tells the caller the node is now empty and should be deleted.
    return conjunction.countDisjunctions() == 0;
  }

  /*************************************************************************/
  /* Implementation of PlanNodeImpl abstract methods */

 /**
  * Compute the cost of this node. This is the cost of the subnode.
  */
  public final CostInfo computeCost() throws LeSelectException   {
      // TODO cost of user function ??
    CostInfo theSubnodeCI;
    theSubnodeCI = getSubnode().computeCost();
    return theSubnodeCI;
  }

   /**
	 * Compute the column info given variable. This is a call to the subnode of this one.
	 */
  public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
    return doGetSubnode().getColumnInfo(variable);
  }

  /** Generate QueryPlan for a filter */
  protected final QueryPlan toQueryPlan(QueryPlanFactory theQPFactory,
                            boolean stillLocal)
              throws LeSelectException   {

    PlanNodeImpl  theSubnode = (PlanNodeImpl) getSubnode();
    QueryPlan subQP = subToQueryPlan(theQPFactory,stillLocal, theSubnode);
    // Expression columns are resolved against this node's own output variables.
    Vector theInputVars = doGetOutputVariables();
    ExpressionTree theETree = makeConjunctionTree(conjunction, theInputVars); 

    if (stillLocal) {
      return theQPFactory.genExecutableFilter(subQP,theETree, computeColumnsToRetain());
    } else {
      return theQPFactory.genSubmitableFilter(subQP,theETree, computeColumnsToRetain(),false);
    }
  }

  /** Reimplementation for filter. */
  public final List getUsedVariables() {
      return conjunction.getVariables();
  }

  /** Test equality between nodes.
   */
  public final boolean equals(Object alter) {
    // Exact class match, so a subclass instance is never equal to this one.
    if (alter == null || !alter.getClass().equals(this.getClass())) {
      return false;
    }
    else {
      return (conjunction.equals(((BindingFunctionNodeImpl) alter).conjunction)
              && super.equals(alter));
    }
  }

  public final int hashCode() {
    // Combines the same two parts that equals compares, so equal nodes give equal hashes.
    int theResult = super.hashCode() ^ conjunction.hashCode();
    return theResult;
  }

  /** Clone this node.
   * @return a <b>real</b> clone of this node
   */
  public final PlanNode shallowClone() {
    BindingFunctionNodeImpl theCopy =
        (BindingFunctionNodeImpl) super.shallowClone();
    // The conjunction is cloned so the copy can add or remove disjunctions without changing the
    // original.
    theCopy.conjunction = (Conjunction) theCopy.conjunction.clone();
    return theCopy;
  }

  /** Computes a textual plan. */
  protected final String toIndentedString(String prefix) {
    StringBuffer sb = new StringBuffer();
    sb.append(prefix + "(BindingFunction  ");
    sb.append("\n"+prefix+" formula: "+conjunction.toString());
    sb.append("\n"+prefix+"on");
    sb.append(getLocalization ());
    sb.append("\n");
    PlanNodeImpl theSubnode = doGetSubnode();
    if (theSubnode != null ) {
      sb.append(theSubnode.toIndentedString(prefix + "    "));
    } else {
      sb.append(prefix + "    null");
    }
    sb.append("\n");
    String s = conjunction.toString();
    sb.append(prefix + "    " + s.replace('\n', ' '));
    sb.append("\n");
    sb.append(prefix + "    {" + getVariablesToRetain()+"}");
    sb.append("\n");
    sb.append(prefix + ")");
    return sb.toString();
  }

  /*************************************************************************/
  /* Constructors */

  /**
   * Construction from a conjunction.
   * @param aPlanTree the containing plan.
   * @param aConjunction filter content for this node.
   */
  BindingFunctionNodeImpl(PlanTreeImpl aPlanTree, Conjunction aConjunction)
      throws LeSelectException
  {
    super(aPlanTree);
    conjunction = aConjunction;
  }

  /**
   * Construction from a disjunction.
   */
  public BindingFunctionNodeImpl(PlanTree aPlanTree, Disjunction aDisjunction)
  throws LeSelectException {
    super((PlanTreeImpl)aPlanTree);
    conjunction = aDisjunction.toConjunction();
  }

  /**
   * Construction under a parent node.
   * @param aParent parent node for this node.
   * @param aConjunction filter content for this node.
   */
  BindingFunctionNodeImpl(PlanNodeImpl aParent, Conjunction aConjunction)
  throws LeSelectException
  {
    super(aParent);
    conjunction = aConjunction;
  }

  /*************************************************************************/
  /* Implementation of<br> the PlanNodeImpl interface*/

  /**
   * For this node pushing variables does not change row order. Just defining what is the order generated.
   * Looked that orders are pushable or not in subnode.
   * @param orders order as in doCanProduceOrder
   * @result variable order [as in doCanProduceOrder] produced if the flow order is as in parameter
   */
  protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
    return doGetSubnode().canProduceOrder(keys, orders);
  }

  /*
   * This predicate will push the order as in doCanProduceOrder but on its subnode.
   * @param orders order as in doCanProduceOrder
   * @return this node
   */
  protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders) throws LeSelectException  {
    PlanNode subnode = getSubnode();
    // The subnode is detached before the push because pushOrder may return a different node, which
    // is then set as the subnode.
    subnode.makeOrphan();
    PlanNode newSubnode = subnode.pushOrder(keys, orders);
    setSubnode(newSubnode);
    return this;
  }



  /** Depending on parameter does the subnode return only one row -- check that
   * the restriction holds.
   * @return if there is one row
   */
  public boolean hasKey(List candidateKey, List filters) throws LeSelectException {
    CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filters);
    int hasKey = possibleCandidateKey.hasKey();
    if (hasKey == 1)
      return true;
    else
      if (hasKey == 0)
        return false;
    boolean subNodeHasKey = doGetSubnode().hasKey(candidateKey, filters);
    possibleCandidateKey.setHasKey((subNodeHasKey)?1:0);
    return subNodeHasKey;
  }

  /** @return underlying constraints on the variable. */
  public void getUnderlyingConstraints(PlanVariable var, List result)
  throws LeSelectException {
    doGetSubnode().getUnderlyingConstraints(var, result);
  }
  
  /** 
   * Removes duplicates values on the row size.
   * When input is not correlated, need to remove duplicates else causes errors in 
   * presence of outer joins.
   * Behaviour that can be name later a "special filter".
   * Returns always false cause not a filter.
   */
  public boolean removeDuplicates() {
      // TODO check
      return false;
  }
  
  
  /** 
   * Removes duplicates values on the row size.
   * When input is not correlated, need to remove duplicates else causes errors in 
   * presence of outer joins.
   * Behaviour that can be name later a "special filter".
   * Returns always false cause not a filter.
   */
  public boolean removeDuplicates( List variables) {
      // TODO check
      return false;
  }

  /**
  * return true if the node has an effect on the duplicates of the result,
  * in case of a filter only duplicates in the result are eliminated, but potential
  * duplicates introduced by the joins and sub filters are maintained. 
  */
  public boolean isDuplicateSensitive(){
      // TODO check
      return false;
  }
  
	/**
	 * return true if the node is a PSJNode
	 */
	public boolean isPSJNode() {
		return false;
  }
  
  /**
   * if a node uses selected variables as default selections on its inputs, 
   * the selections can be pushed on its inputs (which is the default) or not. 
   * Join nodes for example can take advantage when a selection on two 
   * variables of different input is WEAKER than the equality of 
   * variables, and need to put an equiset.
   * @return true if can push a selection under the node.
   */
  public boolean canPushSelectionUnder(){
      // TODO check
    return false;
  }

  /** Searches for this node at lowest possible position the variables that are null
   * rejected in the results vector. 
   * To be removed when/if the landing time for selections is clearly defined for all other cases.
   * Another way can be with the properties (nullrefu, boundref, key) of variables.
   * @param nullRejectedVars the null rejected variables, field will be then empty and 
   * setted with the set of null rejected at the lowest point they occur 
   * @return the new node after this operation (modification of the former as in 
   * <tt>pushSelection</tt>)
  */
  public PlanNode pushNullRejectedVars(List nullRejectedVars)
  throws LeSelectException {
    PlanNode oldSubnode = getSubnode();
    PlanNode newSubnode = oldSubnode.pushNullRejectedVars(nullRejectedVars);
    setSubnode(newSubnode);
    return this;
  }
  
  /** compute the variables that are useful in the result of this node or in the 
   * parent nodes. For left outer join subnodes for example, 
   * not useful variables can be eliminated.
   * Result added to ArrayList inputVariables, which field is modified.
   * TODO use to reduce information returned by underlying BW to avoid "URB overflow"
   * errors.
   * Cases when this behaviour is done : 
   *    -in a simple GROUP BY and RANK one in a subquery under a term of an expression 	 
   *    -bind
   */
  public void computeUsefulVariables(List inputVariables) {
    // compute the variables of the variables of the expression
    inputVariables.addAll(conjunction.getVariables());
    // call super method
    super.computeUsefulVariables(inputVariables);
  }
  
  /**  Perform the equalization of variables on the subnode.
   *  @param equiSet the equiset to enrich
   **/
  public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet) {
      getSubnode().enrichEquiSetWithoutOJ(equiSet);
  }
  
  /** Compute default statistical informations for internals nodes statistics.
      @see  AtomicFileNodeStatistics
      @see  com.torvevia.datafederator.server.engine.optimizer.JoinStatisticsAnnotation
   */
  public void attachStatistics() {
      addOrReplaceAnnotation(new TransparentStatisticsAnnotation(this));
  }
	
	/**
	 * Used in annotated and verbose display.
	 *
	 */
  public String toAnnotationString() {
    return "BindingFunctionNode" + conjunction.toSQLString();
  }
} // End BindingFunctionNodeImpl
