/*
 * Models a plan leaf that reads a whole source table and tracks which of its output columns carry
 * binding restrictions. Each constructor calls computeBoundColumns, which sorts the table's output
 * variables into bound and optional lists and builds an AccessRestrictionImpl from them. Most
 * public methods forward to that restriction object, so optimizer steps that solve a binding by
 * cache, by constants or by a pushed selection update it in place. When the plan is turned into an
 * executable form, toQueryPlan describes every column of the table and asks the factory for a
 * submittable scan.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

class ScanAccessNodeImpl
  extends AccessNodeImpl
  implements ScanAccessNode
{
	
  /**
   * Built by computeBoundColumns in every constructor, so it is non-null once construction ends;
   * the delegating methods below depend on that.
   */
  private AccessRestrictionImpl accessRestriction = null;
  /**
   * Flag set only through setResolvedByCache. isResolvedByCache returns it only when neither a
   * cache solution nor a multi-valued constant solution is present.
   */
  private boolean resolvedByCache = false;
  

  //
  // Overrides AccessNodeImpl
  //
  
  public boolean consumeMemory()
  {
    // Returns false for any table.
    return false;
  }
  
  protected QueryPlan toQueryPlan(
    QueryPlanFactory theQPFactory,
    boolean          stillLocal)
    throws
      LeSelectException
  {
    // A scan is only executed by its source, so a request for a local plan is an internal error.
    // The message is written to the trace log before the exception is thrown.
    if (stillLocal)
    {
      TraceLog.M("[OPT]  msg:ScanAccessNode cannot be local");
      throw NewOptimizerExceptionHelper.internalError("ScanAccessNode cannot be local");
    }

    // Collect the source description of every column of the table
    TableMetaData theMetaData = this.getTable().getTableMetaData();
    // The arrays are sized by the table's full column count, not by this node's output variables,
    // so every source column is described. computeColumnsToRetain then tells the factory which of
    // those columns to keep.
    int nbColumns = theMetaData.getColumnCount();
    int[] columnTypes = new int[nbColumns];
    int[] columnSizes = new int[nbColumns];
    int[] columnScales = new int[nbColumns];
    String[] columnNames = new String[nbColumns];
    // Position i of all four arrays describes the same column. For a 3-column table,
    // columnTypes[2], columnNames[2], columnSizes[2] and columnScales[2] all come from metadata
    // column 2.
    for(int indexColumns = 0; indexColumns < nbColumns; indexColumns ++)
    {
      columnTypes[indexColumns] = theMetaData.getColumnType(indexColumns);
      columnNames[indexColumns] = theMetaData.getSourceQualifiedColumnName(indexColumns);
      columnSizes[indexColumns] = theMetaData.getColumnSize(indexColumns);
      columnScales[indexColumns] = theMetaData.getColumnScale(indexColumns);
    }

    return theQPFactory.genSubmitableScan(theMetaData, columnNames, columnTypes, columnSizes, columnScales,
      computeColumnsToRetain());
  }
  
  protected String toIndentedString(
    String prefix)
  {
    // Builds a multi-line debug form: the localization, then the table name, then the output
    // column names in braces when the localization can project.
    StringBuffer sb = new StringBuffer();

    sb.append(prefix + "(ScanAccess on ");
    sb.append(this.getLocalization());
    sb.append("\n");

    sb.append(prefix + "    ");
    QueryTable theTable = this.getTable();
    sb.append(theTable.getName());
    try
    {
      // canProject and doGetOutputVariables may throw LeSelectException. The catch below appends a
      // marker instead, so printing a plan never fails on it.
      if (this.getLocalization().canProject())
      {
        sb.append("\n");
        sb.append(prefix + "    { ");
        Vector<PlanTableVariable> theVariables 
          = this.doGetOutputVariables();
        if (theVariables != null)
        {
          // Prints the first n-1 names, each followed by a comma, and then the last name on its
          // own. Names A, B, C give "A, B, C". With an empty vector nbVarsMinusOne is -1, so both
          // parts are skipped and only "{  }" is printed.
          int nbVarsMinusOne 
            = theVariables.size() - 1;
          for(int indexVars = 0; indexVars < nbVarsMinusOne; indexVars ++)
          {
            PlanTableVariable theVariable
              = theVariables.get(indexVars);
            sb.append(theVariable.getColumnName());
            sb.append(", ");
          }
          if (nbVarsMinusOne >= 0)
          {
            PlanTableVariable theVariable
              = theVariables.get(nbVarsMinusOne);
            sb.append(theVariable.getColumnName());
          }
        }
        sb.append(" }");
      }
    }
    catch(LeSelectException aLSE)
    {
      sb.append("<LSE!>");
    }

    sb.append("\n");
    sb.append(prefix + ")");
    
    return sb.toString();
  }
  
  
  
  
  //
  // Constructors
  //
  
  
  ScanAccessNodeImpl(
    PlanNodeImpl        aParent,
    QueryTable          aTable, 
    QueryContext queryContext, 
    BindingPattern      theBindingPattern)
    throws
      LeSelectException
  {
    super(aParent, aTable, queryContext, theBindingPattern, true);
    // Runs after the superclass constructor because computeBoundColumns reads the table and the
    // output variables that the superclass sets up.
    computeBoundColumns();
   }

  ScanAccessNodeImpl(
    PlanTreeImpl        aPlanTree,
    QueryTable          aTable,
    QueryContext queryContext, 
    BindingPattern      theBindingPattern)
    throws
      LeSelectException
  {
    super(aPlanTree, aTable, queryContext, theBindingPattern, true);
    computeBoundColumns();
  }
  
  ScanAccessNodeImpl(
    PlanTreeImpl        aPlanTree,
    QueryTable          aTable,
    QueryContext queryContext, 
    BindingPattern      theBindingPattern, boolean solvedBindings)
    throws
      LeSelectException
  {
    super(aPlanTree, aTable, queryContext, theBindingPattern, true);
    computeBoundColumns();
  }
  
  /**
   * Compute the Bound Columns for the current AccessRestriction and store the accessRestriction
   */
  private void computeBoundColumns() {
	  // A column that is both bound and optional puts its variable into both lists.
	  Vector<PlanTableVariable> vars = doGetOutputVariables();
	  List<PlanVariable> boundColumns = new ArrayList<PlanVariable>();
	  List<String> boundColumnsNames = new ArrayList<String>();
	  List<PlanVariable> optionalColumns = new ArrayList<PlanVariable>();
	  for (int i = 0; i < vars.size(); i++) {
		  PlanTableVariable var = vars.get(i);
		  // The bound and optional flags are looked up by the variable's column index in the
		  // table's metadata, not by its position in vars.
		  if (getTable().getMetaData().isBound(var.getColumnIndex())) {
			  boundColumns.add(var);
			  boundColumnsNames.add(getTable().getTableMetaData().getColumnName(i));
		  }
		  if (getTable().getMetaData().isOptional(var.getColumnIndex())) {
			  optionalColumns.add(var);
		  } 
	  }
	  // The restriction is named after the table, so getName returns the table name.
	  accessRestriction = new AccessRestrictionImpl(getTable().getName(), boundColumns, boundColumnsNames, optionalColumns);
  }

   
  public boolean hasUnsolvedBinding() throws LeSelectException {
	  // Gives the same answer as hasUnsolvedVariables. True while any bound column still lacks a
	  // solution.
	  return accessRestriction.hasUnsolvedVariables();
  }
  
	protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
			throws LeSelectException {
		// One -1 for each requested key. A scan reports that it can produce none of the orders
		// asked for, whatever the keys are.
		int[] result = new int[orders.length];
		Arrays.fill(result, -1);
		return result;
	}
	
	protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
			throws LeSelectException {
		// No order can be produced, so pushing one down leaves the node unchanged and returns the
		// node itself.
		return this;
	}

	public boolean removeDuplicates() {
		return false;
	}
	
	public boolean isDuplicateSensitive() {
		return false;
	}

  
	public PlanVariable getPlanVariable(int index) {
		// Indexes the current output vector. An index outside its size makes Vector.get throw
		// ArrayIndexOutOfBoundsException.
		return (PlanVariable) doGetOutputVariables().get(index);
	}
	
	public String toAnnotationString() {
		// Appends binding notes to the parent's annotation. The cache node id is shown when any
		// variable was solved by cache. Each constant-solved variable then rewrites isSolved with
		// its column and constants, so the last one in the list is the one that appears. Finally a
		// NOT SOLVED list is added when variables remain unsolved.
		String isSolved = "";
		String notSolved = "";
		try {
			if ((accessRestriction.getResolvedVariablesWithCache() != null) 
					&& (accessRestriction.getResolvedVariablesWithCache().size() > 0)) {
				isSolved = " solved by CN(" + accessRestriction.getCacheNode().getId() + ")";
			}
			List<PlanVariable> resolvedVariablesWithConstants = accessRestriction.getResolvedVariablesWithConstants();
			if (resolvedVariablesWithConstants != null && resolvedVariablesWithConstants.size() > 0) {
				for (PlanVariable var : resolvedVariablesWithConstants) {
					isSolved = " " + ((PlanTableVariable) var).getColumnName() 
									+ " solved by " + accessRestriction.getSolutionWithConstants(var);
				}			
			}
		} catch (LeSelectException e) {
			// A failure here loses only the solved part of the text. The unsolved part below is
			// still computed.
			e.printStackTrace();
		} 
		if (accessRestriction.getUnsolvedVariables().size() > 0) {
			notSolved = " NOT SOLVED: " + accessRestriction.getRestrictedColumnsForExceptionPrinting();
		}
		return super.toAnnotationString() + isSolved + notSolved;
	}

	/**
	 * @return the cache node
	 */
	public CacheNode getCacheNode() {
		// This getter and the accessors that follow forward straight to the restriction built at
		// construction; their results come from AccessRestrictionImpl.
		return accessRestriction.getCacheNode();
	}

	/**
	 * @return the cacheNodeVariables
	 */
	public List<PlanVariable> getCacheNodeVariables() {
		return accessRestriction.getCacheNodeVariables();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return accessRestriction.getName();
	}

	/**
	 * @return the resolvedVariablesWithCache
	 */
	public List<PlanVariable> getResolvedVariablesWithCache() {
		return accessRestriction.getResolvedVariablesWithCache();
	}

	/**
	 * @return the resolvedVariablesWithConstants
	 * @throws LeSelectException 
	 */
	public List<PlanVariable> getResolvedVariablesWithConstants() throws LeSelectException {
		return accessRestriction.getResolvedVariablesWithConstants();
	}

	/**
	 * @return the restrictedColumnsForExceptionPrinting
	 */
	public String getRestrictedColumnsForExceptionPrinting() {
		return accessRestriction.getRestrictedColumnsForExceptionPrinting();
	}

	/**
	 * @return the unsolvedVariables
	 */
	public List<PlanVariable> getUnsolvedVariables() {
		return accessRestriction.getUnsolvedVariables();
	}

	/**
	 * @return a copy of the access restriction
	 */
	public AccessRestrictionNode duplicate() throws LeSelectException {
		// Copies the restriction object, not this scan node.
		return accessRestriction.duplicate();
	}
	
	
	/**
	 * @return the restrictedVariables
	 */
	public List<PlanVariable> getRestrictedVariables() {
		return accessRestriction.getRestrictedVariables();
	}

	/**
	 * @return the optionalVariables
	 */
	public List<PlanVariable> getOptionalVariables() {
		return accessRestriction.getOptionalVariables();
	}

	/**
	 * @param boundVariable
	 * @return the restricted variable name
	 */
	public String getRestrictedVariableName(PlanVariable boundVariable) {
		return accessRestriction.getRestrictedVariableName(boundVariable);
	}

	/**
	 * @param solvedVariable
	 */
	public List<PlanEvalVariable> getSolutionWithConstants(
			PlanVariable solvedVariable) throws LeSelectException {
		return accessRestriction.getSolutionWithConstants(solvedVariable);
	}

	public boolean hasUnsolvedVariables() {
		return accessRestriction.hasUnsolvedVariables();
	}

	public boolean hasRestrictedVariables() {
		return accessRestriction.hasRestrictedVariables();
	}

	public void setBindingSolvedWithCache(CacheNode cacheNode, List<PlanVariable> leftBoundVariables,
			List<PlanVariable> rightBoundVariables) {
		// Only updates the restriction. The node's output variables and table stay the same.
		accessRestriction.setBindingSolvedWithCache(cacheNode, leftBoundVariables, rightBoundVariables);
	}
	
	public void setBindingSolvedWithConstants(PlanVariable boundVariable, List<PlanEvalVariable> constantValues) {
		accessRestriction.setBindingSolvedWithConstants(boundVariable, constantValues);
	}
	
	/**
	 * @param boundVariable
	 */
	public void setBindingSolved(PlanVariable boundVariable) {
		accessRestriction.setBindingSolved(boundVariable);
	}

	/**
	 * @throws LeSelectException
	 */
	public List<PlanVariable> getResolvedVariablesWithPushedSelection() throws LeSelectException {
		return accessRestriction.getResolvedVariablesWithPushedSelection();
	}
	
	/**
	 * @param boundVariable
	 */
	public void setBindingSolvedWithPushedSelection(PlanVariable boundVariable) {
		accessRestriction.setBindingSolvedWithPushedSelection(boundVariable);
	}

	/**
	 * @param boundVariable
	 */
	public void removeBinding(PlanVariable boundVariable) {
		accessRestriction.removeBinding(boundVariable);
	}

	public List<QualifiedColumnName> getUnsolvedColumnsForPrinting() {
		return accessRestriction.getUnsolvedColumnsForPrinting();
	}
  
    /*
     * The access counts as resolved by cache when a binding is solved by a cache node,
     * or when a binding is solved by more than one constant value.
     */
    public boolean isResolvedByCache() throws LeSelectException {
    	if (getResolvedVariablesWithCache().size() > 0) {
    		return true;
    	}
    	// A constant solution counts only when it has more than one value. A variable solved with
    	// [1, 2] returns true; one solved with [1] falls through to the flag.
    	for (PlanVariable var : getResolvedVariablesWithConstants()) {
    		if (this.accessRestriction.getSolutionWithConstants(var).size() > 1) {
    			return true;
    		}
    	}
    	// Reached only when there is no cache solution and no multi-valued constant solution.
    	return resolvedByCache;
    }
    
    public void setResolvedByCache(boolean resolveByCache) {
    	this.resolvedByCache = resolveByCache;
    }
}
