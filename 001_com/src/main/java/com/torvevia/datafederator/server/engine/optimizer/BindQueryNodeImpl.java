package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Implementation of the BindQueryNode interface and useful methods to create it.
 * This class is delegating to AccessRestrictionNode the aspects relating to the need for a bind
 * and the possible solutions for the variables.
 */
public class BindQueryNodeImpl extends PipeNodeImpl 
              implements BindQueryNode {

  /* --- Attributes --------------------------------------------------------------- */

  /** Variables used in binds, if parameter names shown in the XRep, 
   * variables that needs binding.
   */
  private final PlanVariable[]   keys;

  /** interface delegated for restriction management */
  private AccessRestrictionNode accessRestriction = null;

  /** node is solved by cache */
  private boolean resolvedByCache = false;

  /* --- Constructor -------------------------------------------------------------- */

  /** Constructor for the imcoming syntactical definition
   * of the bind query node. 
   * @param aPlanTree the containing plan. Only the contructor of PlanNodeImpl uses this parameter.
   * @param inputKeys Parameters used in the definition of the bind left relational expressions.
   */
  BindQueryNodeImpl(PlanTreeImpl aPlanTree, PlanVariable[]  inputKeys)
            throws LeSelectException   {
    // The node starts with no subnode; it is attached later.
    super((PlanNodeImpl) null,aPlanTree);
    keys = inputKeys;
    // starts with an unnamed access restriction without restricted variables
    accessRestriction = new AccessRestrictionImpl("",new PlanVariable[0]);
  }

  /**
   * Constructor from another BindQueryNode.
   */
  BindQueryNodeImpl(PlanTreeImpl aPlanTree, AccessRestrictionNode restriction)
            throws LeSelectException {
    super((PlanNodeImpl) null, aPlanTree);
    List<PlanVariable> restrictedVar = restriction.getRestrictedVariables();
    // Keys follow the order of the source restriction's restricted variables, and the restriction
    // itself is duplicated, not shared.
    keys = restrictedVar.toArray(new PlanVariable[restrictedVar.size()]);
    accessRestriction = restriction.duplicate();
  }

  
  /* --- user interface ----------------------------------------------------------- */

  /** @return the bind variables used in the node. */
  public PlanVariable[] getKeys() {
    return keys;
  }

  /* --- PlanNodeImpl abtstract methods implementation ------------------------------- */

  /**
   *	consumption of memory by this node.
   */
  public boolean consumeMemory() {
      // TODO check
      return false;
  }

  /** Depending on parameter does the subnode return only one row -- check that
   * the restriction holds.
   * @return if there is one row
   */
  public boolean hasKey(List candidateKey, List filters) throws LeSelectException {
    CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filters);
    int hasKey = possibleCandidateKey.hasKey();
    // The cached answer is 1 for true and 0 for false; any other value means unknown, so it is
    // computed from the subnode and stored.
    if (hasKey == 1)
      return true;
    else
      if (hasKey == 0)
        return false;
    boolean subNodeHasKey = (getSubnode().hasKey(candidateKey, filters));
    possibleCandidateKey.setHasKey((subNodeHasKey)?1:0);
    return subNodeHasKey;
  }

 /**
  * Generates SQL to perform the query to access this number of tables.
  * @param theQPFactory QueryPlanFactory used to generate the SQL.
  * @param stillLocal boolean indicating if the scan will be performed on the server
  * (local Java implementation).
  */
  protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory,
                                     boolean stillLocal)
                 throws LeSelectException   {
    // A bind query is always submitted, never run locally.
    if (stillLocal) {
      throw NewOptimizerExceptionHelper.internalError("BindQueryNode cannot be local");
    }

    PlanNodeImpl  theSubnode = (PlanNodeImpl) getSubnode();
    QueryPlan subQP = subToQueryPlan(theQPFactory,stillLocal, theSubnode);
    int[] bindings = new int[keys.length];
    Vector theInputVars = getOutputVariables();

    // Each binding is the position of a key in this node's output; every key must appear there.
    for (int i = 0; i< keys.length; i++) {
      int theIndice = theInputVars.indexOf(keys[i]);
      if (theIndice < 0) {
        throw NewOptimizerExceptionHelper.internalError("Key to access bound query in BQJ is unavailable");
      }
      bindings[i] = theIndice;
    }
    return theQPFactory.genSubmitableBindAccess(subQP,bindings,
                                  computeColumnsToRetain());
  }


  protected String toIndentedString(String prefix) {
    StringBuffer sb = new StringBuffer();
    sb.append(prefix + "(BindQuery on");
    sb.append(getLocalization ());
    sb.append("\n");
    PlanNodeImpl theSubnode = doGetSubnode();
    if (theSubnode != null ) {
      sb.append(theSubnode.toIndentedString(prefix + "    "));
    } else {
      sb.append(prefix + "    null");
    }
    sb.append("\n");
    sb.append(prefix + "    {" + getVariablesToRetain()+"}");
    sb.append("\n");
    sb.append(prefix + ")");
    return sb.toString();
  }

  //--------------------- Order push -----------------------------------
  /**
   * This node cannot produce any of the requested orders.
   */
  protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
  throws LeSelectException  {
          int[] result = new int[orders.length];
          // -1 in every slot means that none of the requested orders can be produced.
          Arrays.fill(result , -1);
          return result;
  }

  /**
   * Pushing an order is impossible on a BQ node.
   * @param orders order as in doCanProduceOrder
   * @throws LeSelectException always
   */
  protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
  throws LeSelectException  {
      	TraceLog.S("ERROR PUSH ORDER"
				+ "impossible push order on query Bind node");
      	throw NewOptimizerExceptionHelper.internalError("impossible push order on query Bind node");
  }


  // --------------- Implementation of Interface Planned ----------------------
  /*
   * return type of this node
   */
	public NodeType getNodeType(){
		return NodeType.BIND_QUERY;
	}

  // --------------- Implementation of PlanNode Interface ----------------------
  
  /**
	 * Compute the cost of this node. This is the cost of all subplans for this node, plus the
	 * cost of executing the node at the level of the indicated plan node.
	 */
  public CostInfo computeCost() throws LeSelectException {
    CostInfo newCost = getSubnode().computeCost();
    // The node adds nothing to the cost: it keeps the subnode's cost info but sets the cost to
    // zero.
    newCost.setCost(0.0);
    return newCost;
  }

   /**
	 * Compute the column info given variable. This is a call to the subnode of this one.
	 */
  public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
    return getSubnode().getColumnInfo(variable);
  }

  /** @return constraints on the variable under this node. */
  public void getUnderlyingConstraints(PlanVariable var, List result)
        throws LeSelectException {
    PlanNode subnode = getSubnode();
    subnode.getUnderlyingConstraints(var,result);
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
    return false;
  }

  /** Searches for this node at lowest possible position the variables that are null
   * rejected in the results vector. 
   * To be removed when/if the landing time for selections is clearly difined for all other cases.
   * Another way can be with the properties (nullrefu, boundref, key) of variables.
   * @param nullRejectedVars the null rejected variables, field will be then empty and
   * setted with the set of null rejected at the lowest point they occur 
   * @return the new node after this operation (modification of the former as in 
   * <tt>pushSelection</tt>)
  */
  public PlanNode pushNullRejectedVars(List nullRejectedVars)
            throws LeSelectException {
    PlanNode newSubnode = getSubnode().pushNullRejectedVars(nullRejectedVars);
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
    // add the key variables to the inputVariables
    for (PlanVariable var : keys) {
      // Keys are added without checking for duplicates, before the subnode adds its own.
      inputVariables.add(var);
    }
    getSubnode().computeUsefulVariables(inputVariables);
  }
  
  
  /** Compute default statistical informations for internals nodes statistics.
      @see  AtomicFileNodeStatistics
      @see  com.torvevia.datafederator.server.engine.optimizer.JoinStatisticsAnnotation
   */
  public void attachStatistics() {
      addOrReplaceAnnotation(new TransparentStatisticsAnnotation(this));
  }
  
 /**  
  * return the cache node used to resolve the access.
  * @return the interface of the cache node.
  */
  public CacheNode getCacheNode(){
    return accessRestriction.getCacheNode();
  }

   /** return the variables in this restriction which are solved by cache.
  */
  public List<PlanVariable> getCacheNodeVariables() {
    return accessRestriction.getCacheNodeVariables();
  }

  /** return name of the fictive restriction corresponding to this access,
  * why can <tt>""</tt> never be used ?
  */
  public String getName(){
    return accessRestriction.getName();
  }

  /** return restricted variables for which the solution is made with the cache.(given by cache node)
  */
  public List<PlanVariable> getResolvedVariablesWithCache(){
    return accessRestriction.getResolvedVariablesWithCache();
  }
  
  /**	
	* give the list of variables that are bound to one or several constants.
	* If one or more variables in the access restriction are bound to a query, <tt>null</tt> is returned.
	* @return a list of variables that are correctly bound to constants. If empty, every variable of this access is bound to <tt>null</tt>. <tt>null</tt> if problems with the access restriction (every bound variable is the result of a subquery).
	*/
	public List<PlanVariable> getResolvedVariablesWithConstants() throws LeSelectException{
    return accessRestriction.getResolvedVariablesWithConstants();
  }

  /** treat and return unsolved columns for an exception message, this cannot be called in cached scenario as
  * the returned information will then be incorrect.
  * @see BwUcmException Can be with contructor setting information retrieved with this function.
  */
  public String getRestrictedColumnsForExceptionPrinting(){
    return accessRestriction.getRestrictedColumnsForExceptionPrinting();
  }

  /** retrieve list of variables which doesn't have solution.
   * The costraints on the bounded variables are all imposed by cache or an "=".
  */
  public List<PlanVariable> getUnsolvedVariables(){
    return accessRestriction.getUnsolvedVariables();
  }

  /**return variables of this restriction which have (at least) one "=" solution.
  */ 
  public List<PlanVariable> getRestrictedVariables(){
    return accessRestriction.getRestrictedVariables();
  }
  
  /* give the list of the optional variables of the access restriction. For a variable to belong to this list it must has possible bindings with null values	
	* or have a binding to a subquery.
	*/
	public List<PlanVariable> getOptionalVariables(){
    return accessRestriction.getOptionalVariables();
  }    
	
	/**exports the access restriction implementation.
	*/
	public AccessRestrictionNode duplicate() throws LeSelectException{
    return accessRestriction.duplicate();
  }

	/** give the list of all possible equivalent "=" constants or subqueries that solve the quesry 
	*@return constraints like {variable.sqlstring}, [0What_Function~re; 1What_Function~re], [6.6Index]. Returned value is <tt>null</tt> if there is no solution to this variable.
	*/
	public List<PlanEvalVariable> getSolutionWithConstants(PlanVariable solvedVariable)throws LeSelectException{
    return accessRestriction.getSolutionWithConstants(solvedVariable);
  } 


  /** check if there is at least a variable in this restriction which is bound by cache or constants.
  *@return <tt>true</tt> if the access is not possible without problems. A collapsed access without bindings also returns <tt>true</tt> here.
  */
  public boolean hasUnsolvedVariables(){
    return accessRestriction.hasUnsolvedVariables();
  }
  
   /** check if there is a variable in the access restriction that is a non deterministic (i.e. operator =) bind.	
	*/
	public boolean hasRestrictedVariables(){
    return accessRestriction.hasRestrictedVariables();
  }
  

  /** set the binding to be solved by CacheNode.
  * @param cacheNode CacheNode which is resolving the bindings.
  * @param leftBoundVariables the left variables of the binding.
  * @param rightBoundVariables the right variables of the binding.
  */ 
  public void setBindingSolvedWithCache(CacheNode cacheNode, List<PlanVariable> leftBoundVariables,
                                                  List<PlanVariable> rightBoundVariables){
    accessRestriction.setBindingSolvedWithCache(cacheNode,leftBoundVariables,rightBoundVariables);   
  }

  /**	
	* set the binding solved with constants. Binding has been tested and should be deleted, its value vector PlanVariable[] has to be set to <tt>null</tt>.
	*/
	public void setBindingSolvedWithConstants(PlanVariable boundVariable, List<PlanEvalVariable> constantValues) {
    accessRestriction.setBindingSolvedWithConstants(boundVariable, constantValues);
  } 

  /** set access bingin variable partially or totally solved as it doesn't require subquery
  (or request selection optimizations).
  * In case of grant variables only in the string is set solved, not in the hashmap.
  */
 public void setBindingSolved(PlanVariable boundVariable) {
    accessRestriction.setBindingSolved(boundVariable);
  }

  /**	return name with column tags around for Bw printing messages or return the name as it was set if the variable is not restricted yet.
	*@param boundVariable variable bound
	*/
  public String getRestrictedVariableName(PlanVariable boundVariable) {
    return accessRestriction.getRestrictedVariableName(boundVariable);
  }
  
  /** give the list of all the variables that they can be replaced by their constant solution. Because of absorbed selections and order (2*observer_id -1) it is not always possible
	*@return constraints like {variable.sqlstring}, [0What_Function~re; 1What_Function~re], [6.6Index] where only the first value found for each variable is returned
	*        Returned value is <tt>null</tt> if there is a solution to this variable.
	*/
	public List<PlanVariable> getResolvedVariablesWithPushedSelection() throws LeSelectException{
    return accessRestriction.getResolvedVariablesWithPushedSelection();
  }


  /**	set the binding solved method as pushed selection. The selection has been merged with the underlying equiset from where it was derived.
	*/
	public void setBindingSolvedWithPushedSelection(PlanVariable boundVariable) {
    accessRestriction.setBindingSolvedWithPushedSelection(boundVariable);
  }
	
  /**	remove the binding, set it to no more bound or solved.
	*/
	public void removeBinding(PlanVariable boundVariable) {
    accessRestriction.removeBinding(boundVariable);
  }
  
  /**
	 * For annotation, used in annotated and verbose display.
	 */
  public String toAnnotationString() {
      String keyStr = "{";
      for (PlanVariable key : keys) {
          keyStr += key.toSQLString() + ", ";
      }
      keyStr += "}";

	return super.toAnnotationString() + "{" + keyStr + "}";
  }

  /** retrieve list of columns for message printing which are restricted but didnt
  * have any "=" as a solution non direct subquery solution.
  */
  public List<QualifiedColumnName> getUnsolvedColumnsForPrinting(){
    return accessRestriction.getUnsolvedColumnsForPrinting();
  }


  /** @return true when the access is solved by cache or by several constant values. */
  public boolean isResolvedByCache() throws LeSelectException {
    // Any cache-resolved variable, or any variable with more than one constant solution, counts as
    // resolved by cache; otherwise the stored flag decides.
    if(getResolvedVariablesWithCache().size() > 0){
	return true;
    }
    // The loop assumes the constant-resolved list is not null.
    for(PlanVariable var : getResolvedVariablesWithConstants()){
      if(accessRestriction.getSolutionWithConstants(var).size() > 1){
	return true;
	}
      }
    return resolvedByCache;
  }
  
  public void setResolvedByCache(boolean resolveByCache){
    resolvedByCache = resolveByCache;
  }

} // end of class
