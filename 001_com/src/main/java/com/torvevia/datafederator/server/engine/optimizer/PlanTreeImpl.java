/*
 * Builds and owns the pieces of one query's optimizer plan: plan variables, the plan nodes that
 * consume them, and the small expression trees the optimizer adds itself. Each variable passed to
 * add is kept in a set and, when it has a table, in a per-table list, so later calls can look up
 * the variables of a query table by column. Most factory methods hand this tree to the new node or
 * variable, so they share its query context, expression factory, equivalences and parameter
 * counters. Artificial expressions are built by hand as Node trees over FakeVariable leaves and
 * wrapped in ExpressionNAImpl with their real input variables. setEmptyConjunction must be called
 * before any nested-loop or outer join node is created, and setNBParameters before the first
 * getParameterIncrement call.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.ComposedFunction;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Function;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * Package-private; instances come from the package-private constructor below, which leaves the
 * empty conjunction and parameter count unset.
 */
class PlanTreeImpl implements PlanTree
{
    /**
     * Factory handed to every expression, term, disjunction and conjunction built here, so they
     * all use the same expression tree model.
     */
    private ExpressionTreeFactory anETF;
	/**
	 * Query being planned; getDuplicate registers each table copy on it.
	 */
	private AnalysedSQLQuery query;

	private OptimizerParameters optimizerParameters;

	private QueryContext queryContext;

	/**
	 * Every variable passed to add, with no duplicates; a second add of an equal variable is
	 * refused here and so never reaches qtToVariables.
	 */
	private final HashSet variables;
	/**
	 * Maps each QueryTable to a Vector of its registered variables; add fills it, so a table
	 * appears only once at least one of its variables was added.
	 */
	private final Hashtable qtToVariables;
	
	private final VariableQuotientSet quotientSet;
	private final VariableEquivalencyManager equivalencyManager;

	/**
	 * Template cloned for each new NLJoinNode and OJoinNode so each join starts with its own
	 * condition object; it is null until setEmptyConjunction is called.
	 */
	private Conjunction emptyConjunction;
	
	/**
	 * Parameter count read once, when getParameterIncrement first builds its Increment.
	 */
	private int nbParameters;

	private Increment parameterIncrement;

	/**
	 * Must run before createNLJoinNode or createOJoinNode, both of which clone this value without
	 * a null check.
	 */
	final void setEmptyConjunction(Conjunction theEmptyConjunction)
	{
		this.emptyConjunction = theEmptyConjunction;
	}
	
  /**
   * Passes this tree to the new variable, unlike the overload taking a PlanTableVariable further
   * down.
   */
  public PlanBindJoinVariable createBindJoinVariable(PlanVariable leftKey, PlanVariable rightKey) {
    return new PlanBindJoinVariableImpl(leftKey, rightKey, this);
  }
  /**
   * The fresh Origin makes the variable artificial: it stems from no analysed query element.
   */
  public PlanAggregatVariable createArtificialAggregatVariable(int aggregateFunction, boolean distinctClause, PlanVariable inputVar, boolean hasEvalInputVar) {
    return new PlanAggregatVariableImpl(new Origin(), aggregateFunction, distinctClause, inputVar, hasEvalInputVar);

  }
  public PlanEvalVariable createEvalVariable(Object origin, Expression eval) throws LeSelectException
  {
    return new PlanEvalVariableImpl(origin, eval, this);
  }

  /**
   * Same as the overload above but with a fresh Origin, for expressions the optimizer adds itself.
   */
  public PlanEvalVariable createEvalVariable(Expression eval) throws LeSelectException {
    return new PlanEvalVariableImpl(new Origin(), eval, this);
  }

  public PlanSetVariable createPlanSetVariable(PlanVariable[] someVariables) throws LeSelectException {
    return new PlanSetVariableImpl(someVariables, this);
  }

  /**
   * Both variables are bound to this tree before the equivalence is stored, so the manager and
   * later lookups see them as members of this plan.
   */
  public void addEquivalency(PlanVariable leftVar, PlanVariable rightVar)
  {
    leftVar.setPlanTree(this);
    rightVar.setPlanTree(this);
      equivalencyManager.add(leftVar, rightVar);
    if (TraceLog.S.wouldTrace())
      TraceLog.S("ADD EQUI:"+leftVar+" AND "+rightVar);
  }

  /**
   * Delegates to the equivalence manager, which holds only pairs given to addEquivalency.
   */
  public boolean areEquivalent(PlanVariable leftVar, PlanVariable rightVar)
  {
    return equivalencyManager.areEquivalent(leftVar, rightVar);
  }

  public List getDependents(PlanVariable variable)
  {
      return equivalencyManager.getDependents(variable);
  }

	/**
	 * Returns null for a table with no registered variable, not an empty Vector.
	 */
	public final Vector getTableVariables(QueryTable aQueryTable)
	{
		return (Vector)qtToVariables.get(aQueryTable);
	}

  /**
   * Builds an array indexed by column position in which each slot holds the variable for that
   * column; columns without a variable stay null. For example, 4 columns with variables for
   * columns 0 and 2 give [v0, null, v2, null]. The result is null when the table has no variables.
   */
  public final PlanTableVariable[] getTableVariablesAsArray(
    QueryTable aQueryTable, TableMetaData someMetaData) throws LeSelectException {
		PlanTableVariable[] theResult = null;
        Vector theVariablesVector = getTableVariables(aQueryTable);
		if(theVariablesVector != null)
		{
            // Caller-given metadata wins; the table's own metadata sizes the array only when none
            // is given.
            TableMetaData theMetaData = someMetaData;
            if(theMetaData == null)
                theMetaData = aQueryTable.getTableMetaData();
            int nbColumns = theMetaData.getColumnCount();
			theResult = new PlanTableVariable[nbColumns];
			int nbVariables = theVariablesVector.size();
			for(int indexVariables = 0 ;
				indexVariables < nbVariables ;
				indexVariables++)
			{
				PlanTableVariable theVariable = (PlanTableVariable)
					theVariablesVector.get(indexVariables);
				// A variable whose column index is at or beyond the column count throws
				// ArrayIndexOutOfBoundsException here.
				theResult[theVariable.getColumnIndex()] = theVariable;
			}
		}
		return theResult;
	}

  /**
   * Copies the table, creates one table variable per column of the copy and registers each through
   * add, then records the copy on the query. A 3-column table gives a copy with 3 new variables,
   * numbered 0 to 2.
   */
  public QueryTable getDuplicate(QueryTable theTable) throws LeSelectException {
        QueryTable theCopy = (QueryTable)theTable.duplicate(null);
        TableMetaData theMetaData = theCopy.getTableMetaData();
        int nbCols = theMetaData.getColumnCount();
		for(int indexCols = 0 ; indexCols < nbCols ; indexCols++)
		{
            PlanTableVariableImpl var = new PlanTableVariableImpl(theCopy , indexCols,this);
			// Going through add puts the copy into qtToVariables, so getTableVariables and
			// getTables see it at once.
			add(var);
		}
		query.addReferencedQueryTable(theCopy);
		return theCopy;
	}

	/**
	 * Lists only tables that received at least one variable through add.
	 */
	public final Enumeration getTables()
	{
		return qtToVariables.keys();
	}

	/**
	 * Returns false and changes nothing if an equal variable is already in the set, so a table's
	 * Vector never gets the same variable twice through this path. Variables whose table is null
	 * are kept in the set only.
	 */
	final boolean add(PlanVariable aVariable)
	{
		boolean theResult = variables.add(aVariable);
		if(theResult)
		{
			QueryTable theTable = aVariable.getTable();

			if(theTable != null)
			{
        Vector theVariables = (Vector)qtToVariables.get(theTable);

        // The per-table Vector is created on the first variable of a table.
        if(theVariables == null)
        {
          theVariables = new Vector();
          qtToVariables.put(theTable , theVariables);
        }
        
        theVariables.addElement(aVariable);
      }
		}
		return theResult;
	}

	/**
	 * Adds each element in iteration order; each must be a PlanVariable or a ClassCastException
	 * stops the loop part way, leaving earlier elements added.
	 */
	final void addAll(Collection aCollection)
	{
		Iterator theIterator = aCollection.iterator();
		while(theIterator.hasNext())
		{
			add((PlanVariable)theIterator.next());
		}
	}


  public VariableQuotientSet getQuotientSet() {
		return quotientSet;
	}

  public final ScanAccessNode createScanAccessNode(QueryTable aTable , BindingPattern aBindingPattern) throws LeSelectException {
    return new ScanAccessNodeImpl(this , aTable , queryContext , aBindingPattern);
	}

  /**
   * Like the overload above, plus the flag telling the scan node whether its bindings are already
   * solved.
   */
  public ScanAccessNode createScanAccessNode(QueryTable aTable , BindingPattern aBindingPattern
                                             , boolean solvedBindings) throws LeSelectException {
    return new ScanAccessNodeImpl(this , aTable , queryContext , aBindingPattern , solvedBindings);
  }
  
	public final FilterNode createFilterNode(Disjunction aDisjunction) throws LeSelectException {
		return new FilterNodeImpl(this , aDisjunction);
	}

	public final FilterNode createFilterNode(Conjunction aConjunction) throws LeSelectException {
		return new FilterNodeImpl(this , aConjunction);
	}

	public EvaluationNode createArtificialEvaluationNode(Expression anExpression) throws LeSelectException {
		return new EvaluationNodeImpl(new Origin(), this , anExpression);
	}
	
	/**
	 * Wraps the analysed expression with its inputs into an expression, then builds an evaluation
	 * node with a fresh artificial Origin.
	 */
	public final EvaluationNode createArtificialEvaluationNode(AnalysedExpressionNode anExpression, List inputVariables) throws LeSelectException {
		Expression eval = new ExpressionNAImpl(anExpression, inputVariables, anETF);
		return new EvaluationNodeImpl(new Origin(), this, eval);
	}

  public final BindJoinNode createBindJoinNode(PlanVariable[] inKeys , QueryTable aTable) throws LeSelectException {
		return new BindJoinNodeImpl(this , inKeys , aTable);
	}

  /**
   * The node is built with a null first argument and receives its keys afterwards through
   * setBindJoinKeys.
   */
  public BindJoinNode createCommonBindJoinNode(PlanBindJoinVariable[] inKeys, boolean isOuter) throws LeSelectException {
    CommonBindJoinNodeImpl bj = new CommonBindJoinNodeImpl(null, this, isOuter);
    bj.setBindJoinKeys(inKeys);
    return bj;
  }

  public BindQueryNode createBindQueryNode(PlanVariable[] inKeys) throws LeSelectException {
      return new BindQueryNodeImpl(this , inKeys);
  }

  public BindQueryNode createBindQueryNode(AccessRestrictionNode accessRestriction) throws LeSelectException {
    return new BindQueryNodeImpl(this , accessRestriction);
  }

  public final HashJoinNode createHashJoinNode(Vector theLeftKeys , Vector theRightKeys , int type) throws LeSelectException {
		return new HashJoinNodeImpl(this , theLeftKeys , theRightKeys , type);
	}

  /**
   * Each join gets a clone of the empty-conjunction template, so conditions added to one join do
   * not reach the template or other joins.
   */
  public NLJoinNode createNLJoinNode() throws LeSelectException {
		return new NLJoinNodeImpl(this , (Conjunction)emptyConjunction.clone());
	}

  public OJoinNode createOJoinNode(int outerType) throws LeSelectException {
		return new OJoinNodeImpl(this , (Conjunction)emptyConjunction.clone(), outerType);
	}

  public final ProjectionNode createProjectionNode(Vector theVariables) throws LeSelectException {
		return new ProjectionNodeImpl(this , theVariables);
	}

  public final BindAccessNode createBindAccessNode(QueryTable aTable , PlanVariable[] inputKeys , Vector theOutputVariables , BindingPattern aBindingPattern) throws LeSelectException {
    return new BindAccessNodeImpl(this , aTable , queryContext , inputKeys , theOutputVariables , aBindingPattern);
	}

  public final UnionNode createUnionNode() throws LeSelectException {
		return new UnionNodeImpl(this);
	}

  public UnionNode createUnionDistinctNode() throws LeSelectException {
		return new UnionDistinctNodeImpl(this);
	}


  public DistinctNode createDistinctNode(Vector distinctKeys)
    throws LeSelectException {
    return new DistinctNodeImpl(this, distinctKeys);
  }

  public AggregateNode createAggregateNode(Vector theAggVariables)
    throws LeSelectException {
		return new AggregateNodeImpl(this, null, theAggVariables);
	}

  /**
   * Builds an artificial aggregate node by passing true as the last argument; the isArtificial
   * value given here is not read.
   */
  public AggregateNode createAggregateNode(Vector theAggVariables, boolean isArtificial)
    throws LeSelectException {
		return new AggregateNodeImpl(this, null, theAggVariables, true);
	}

  public GroupByAggregateNode createGroupByAggregateNode(Vector theAggVariables,
    Vector theGroupByVariables) throws LeSelectException {
		return new GroupByAggregateNodeImpl(this, null, theAggVariables, theGroupByVariables);
	}

  public GroupByAggregateNode createGroupByAggregateNode(Vector theAggVariables,
    Vector theGroupByVariables, boolean isArtificial) throws LeSelectException {
		return new GroupByAggregateNodeImpl(this, null, theAggVariables, theGroupByVariables, isArtificial);
	}

  /**
   * Passes false for the artificial flag and true for the last flag, unlike the other group-by
   * factories.
   */
  public GroupByAggregateNode createOrderedGroupByAggregateNode(
    Vector aggVariables, Vector groupByVariables) throws LeSelectException {
    GroupByAggregateNodeImpl groupBy = new GroupByAggregateNodeImpl(this,
      null, aggVariables, groupByVariables, false, true);

    return groupBy;
  }

  public OrderedUnionNode createOrderedUnionNode(Collation collation)
    throws LeSelectException {
    return new OrderedUnionNodeImpl(this, collation);
  }

  public OrderByNode createOrderByNode(PlanVariable[] keys, int[] orders, Collation collation)
    throws LeSelectException {
		return new OrderByNodeImpl(this , keys , orders, collation);
	}

  public StoreNode createStoreNode() throws LeSelectException {
		return new StoreNodeImpl(this);
  }

  public AnalyticPartitionByNode createAnalyticPartitionNode(PlanAnalyticVariable[] analyticVariables) throws LeSelectException 
  {
    return new AnalyticPartitionByNodeImpl(this , analyticVariables);
  }

  /**
   * Leaves emptyConjunction and nbParameters unset; callers set them through setEmptyConjunction
   * and setNBParameters.
   */
  PlanTreeImpl(AnalysedSQLQuery theQuery, QueryContext queryContext, 
	  OptimizerParameters optimizerParameters, ExpressionTreeFactory anETF) throws LeSelectException {
      query = theQuery;
	  this.queryContext = queryContext;
      this.anETF = anETF;
	  this.optimizerParameters = optimizerParameters;
	  variables = new HashSet();
	  qtToVariables          = new Hashtable();
	  quotientSet            = new VariableQuotientSet();
	  equivalencyManager      = new VariableEquivalencyManager();
  }

  /**
   * Unlike the overload taking two PlanVariables, does not pass this tree to the new variable.
   */
  public PlanBindJoinVariable createBindJoinVariable(PlanVariable leftVariable, PlanTableVariable rightVariable) {
	  return new PlanBindJoinVariableImpl(leftVariable, rightVariable);
  }

  public EmptyNode createEmptyNode() throws LeSelectException {
	  return new EmptyNodeImpl(this);
  }

  public Disjunction createDisjunction(List aTerms) throws LeSelectException {
	  return new DisjunctionNAImpl(aTerms, anETF);
  }

  public Term createTerm(ConditionalNode aConditionalNode, PlanVariable variable) throws LeSelectException {
	  return new TermNAImpl(aConditionalNode, anETF, variable);
  }

  public Term createTerm(ConditionalNode aConditionalNode, List leftInputVariables, List rightInputVariables) throws LeSelectException {
	  return new TermNAImpl(aConditionalNode, anETF, leftInputVariables, rightInputVariables);
  }

  public Term createTerm(ConditionalNode aConditionalNode, Expression leftExpr, Expression rightExpr) throws LeSelectException {
	  return new TermNAImpl(aConditionalNode, anETF, leftExpr, rightExpr);
  }

  /**
   * Calls negate on each term's analysed node, so the caller's terms are altered in place. The
   * negated nodes are then chained into an OR tree, the newest term on the left, and wrapped as
   * (NOT tree) = true. For terms t1, t2 the result is NOT(neg(t2) OR neg(t1)) = true. The
   * variables of all terms become the left inputs of one new term, which alone makes up the
   * returned disjunction.
   */
  public Disjunction createNegatedDisjunction(List<Term> terms) throws LeSelectException {
    Node resultExpression = null;
    List<PlanVariable> allVars = new ArrayList<PlanVariable>();
    
    for (Term t: terms) {
      // Collects every term's variables, duplicates included, since the combined term reads all of
      // them.
      allVars.addAll(t.getVariables());
	  ((Node)t.getConditionalNode().getAnalysedExpressionNode()).negate();
	  Node tExpression = (Node)t.getConditionalNode().getAnalysedExpressionNode();
      
      if (resultExpression == null) {
        resultExpression = tExpression;  
      }
      else {
        resultExpression = new Node(Node.OR, tExpression, resultExpression);
      }

      // Each new OR node is typed BOOLEAN; the first term's own node is typed BOOLEAN too.
      resultExpression.setResultType(WrapperTypes.BOOLEAN);
    }

    // The NOT node is built with one child slot and filled through setChild.
    Node notNode = new Node(null, Node.NOT, 1);
    notNode.setChild(0, resultExpression);
    notNode.setResultType(WrapperTypes.BOOLEAN);
    // The comparison with a true constant turns the negated tree into an equality, which is the
    // form the WHERE node and term are built from.
    Node trueCst = new Node(new Constant(WrapperTypes.BOOLEAN, "true"), Node.CONSTANT, 0);
    trueCst.setResultType(WrapperTypes.BOOLEAN);
    
    resultExpression = new Node(Node.EQUAL, notNode, trueCst);
    resultExpression.setResultType(WrapperTypes.BOOLEAN);
    
    ConditionalNode cond = new WhereExpressionNode(resultExpression);
    
    // All variables go to the left input list and the right list is empty, so the term is bound to
    // one side only.
    Term t = createTerm(cond, allVars, new ArrayList());
    List<Term> ts = new ArrayList<Term>();
    ts.add(t);
    
    return createDisjunction(ts);
  }
  
  /**
   * Builds the single-term disjunction var = constant expression. It uses the plan tree of var
   * rather than this one, so the term and disjunction belong to var's tree.
   */
  public Disjunction createSimpleBindingDisjunction(PlanVariable var, PlanEvalVariable cst) throws LeSelectException {
    PlanTree planTree = var.getPlanTree();
    List<Term> terms = new ArrayList<Term>();
    // FakeVariable index 0 places var as the first input of the comparison; the term is then built
    // with var as its only variable.
    FakeVariable fv = new FakeVariable(0, var);
    Node node = new Node(fv, Node.VARIABLE);
    node.setResultType(fv.getType());
    Node whereNode = new Node(Node.EQUAL, node, (Node)cst.getExpression().getAnalysedExpressionNode());
    whereNode.setResultType(WrapperTypes.BOOLEAN);
    WhereExpressionNode whereExpressionNode = new WhereExpressionNode(whereNode);
    Term newTerm = planTree.createTerm(whereExpressionNode, var);
    terms.add(newTerm);
    return planTree.createDisjunction(terms);
  }

  /**
   * Marker used as the origin of artificial variables and nodes; each new Origin() is a distinct
   * instance. As a non-static inner class, each instance keeps a reference to its enclosing plan
   * tree.
   */
  public class Origin{}

  public EvaluationNode createArtificialEvaluationNode(PlanEvalVariable evalVar) throws LeSelectException {
	  return new EvaluationNodeImpl(this, evalVar);
  }

  /**
   * Multiplies all given variables via createMultiplyVariable and wraps the product in an
   * evaluation node.
   */
  public EvaluationNode createMultiplyNode(List inputVariables) throws LeSelectException {
	  return createArtificialEvaluationNode(createMultiplyVariable(inputVariables));
  }

  /**
   * Builds first / second over two FakeVariable leaves with indexes 0 and 1, matching the order of
   * the input list passed to ExpressionNAImpl.
   */
  public PlanEvalVariable createDivisionVariable(PlanVariable firstOperand, PlanVariable secondOperand) 
  throws LeSelectException {
	FakeVariable firstOperandV = new FakeVariable(0, firstOperand);	
	FakeVariable secondOperandV = new FakeVariable(1, secondOperand);
	Node firstOperandN = new Node(firstOperandV, Node.VARIABLE);
	firstOperandN.setResultType(firstOperandV.getType());
	Node secondOperandN = new Node(secondOperandV, Node.VARIABLE);
	secondOperandN.setResultType(secondOperandV.getType());
	Node resultN = new Node(Node.DIVIDE, firstOperandN, secondOperandN);
	// TypeCheck works out the quotient type from both operand types, so an integer divided by a
	// decimal gets whatever type TypeCheck returns for that pair.
	int resultType = TypeCheck.resultType( firstOperandN.getResultType(), Node.nodeOperatorToExpressionOperator(Node.DIVIDE), secondOperandN.getResultType());
	resultN.setResultType(resultType);
	List inputVars = new ArrayList();
	inputVars.add(firstOperand);
	inputVars.add(secondOperand);	
	Expression exp = new ExpressionNAImpl(resultN, inputVars, anETF);
	return createEvalVariable(exp);
  }
  
  /**
   * Builds a left-deep product: inputs a, b, c give ((a * b) * c), the FakeVariable at index i
   * standing for input i. An empty list throws IndexOutOfBoundsException at get(0); a one-element
   * list yields the variable itself as the expression.
   */
  public PlanEvalVariable createMultiplyVariable(List<PlanVariable> inputVariables) 
  throws LeSelectException {
	List<Variable> inputVars = new ArrayList<Variable>();
	FakeVariable opV1 = new FakeVariable(0, inputVariables.get(0));
	inputVars.add(opV1);
	Node opN = new Node(opV1, Node.VARIABLE);
	opN.setResultType(opV1.getType());
	for (int i = 1; i < inputVariables.size(); i++) {
		FakeVariable opV2 = new FakeVariable(i, inputVariables.get(i));
		inputVars.add(opV2);
		Node opN2 = new Node(opV2, Node.VARIABLE);
		opN2.setResultType(opV2.getType());
		// Each step's type comes from the new operand and the running product, so the type can
		// widen as operands are added.
		int resultType = TypeCheck.resultType(opN2.getResultType(), 
				Node.nodeOperatorToExpressionOperator(Node.MULTIPLY), 
				opN.getResultType());
		opN = new Node(Node.MULTIPLY, opN, opN2); 
		opN.setResultType(resultType);
	}						  
	if (TraceLog.S.wouldTrace()){
	  TraceLog.S("REC NODE" + opN);
	  TraceLog.S("REC NODE" + opN.getResultType());
	}
	// The expression is built over the caller's plan variables, whose order matches the
	// FakeVariable indexes.
	Expression exp = new ExpressionNAImpl(opN, inputVariables, anETF);
	// Built directly with a fresh Origin, which is what createEvalVariable(Expression) would do
	// too.
	return new PlanEvalVariableImpl(new Origin(), exp, this);
  }
  
  public EvaluationNode createDivisionNode(PlanVariable firstOperand, PlanVariable secondOperand) 
  throws LeSelectException {
	  return createArtificialEvaluationNode(createDivisionVariable(firstOperand, secondOperand));
  }

  /**
   * The constant node has an empty input list, so the evaluation node reads no variables.
   */
  public EvaluationNode createStringConstantNode(String constant) throws LeSelectException {
	  Node strConstant = new Node(new Constant(WrapperTypes.STRING , constant), Node.CONSTANT, 0);
	  strConstant.setResultType(WrapperTypes.STRING);
	  List inputVars = new ArrayList();
	  return createArtificialEvaluationNode(strConstant, inputVars);
  }

  /**
   * Constant-only expression with no inputs; the value string is converted according to the type
   * given.
   */
  private PlanEvalVariable createConstantVariable(int type, String constant) throws LeSelectException {
    Node strConstant = new Node(new Constant(type , constant), Node.CONSTANT, 0);
    strConstant.setResultType(type);
    List inputVars = new ArrayList();
    Expression exp = new ExpressionNAImpl(strConstant, inputVars, anETF);
    return createEvalVariable(exp);
  }
	
  // Builds the evaluation variable matching the given optimizer function id.
  public PlanEvalVariable createEvaluationVariable(int functionId, List inputVars) throws LeSelectException {
	switch (functionId) {
	  case ComposedFunction.DENULLIFY_FCT_ID:
		return createDeNullifiedVariable((PlanVariable)inputVars.get(0));
	  case ComposedFunction.DIVIDE_FCT_ID:
		return createDivisionVariable((PlanVariable)inputVars.get(0), (PlanVariable)inputVars.get(1));
	  case ComposedFunction.COUNTFORNULL_FCT_ID:
		return createCountForNullVariable((PlanVariable)inputVars.get(0));
	  case ComposedFunction.CASTINTEGER_FCT_ID:
		return createCastInteger((PlanVariable)inputVars.get(0));
	  case ComposedFunction.CASTDECIMAL_FCT_ID:
		  return createCastDecimal((PlanVariable)inputVars.get(0));
	  case ComposedFunction.MULTIPLY_FCT_ID:
		  return createMultiplyVariable(inputVars);
	  case ComposedFunction.DENULLIFY2_FCT_ID:
		return createDeNullifiedVariable((PlanVariable)inputVars.get(0), (PlanVariable)inputVars.get(1));
    case ComposedFunction.DENULLIFY_COUNT_FCT_ID:
      return createDeNullifiedCountVariable((PlanVariable)inputVars.get(0));
	case ComposedFunction.CONSTANT_ONE:
        return createConstantVariable(WrapperTypes.INTEGER, "1");
	case ComposedFunction.CONSTANT_STAR:
      return createConstantVariable(WrapperTypes.STRING, "*");
	default:
    TraceLog.M("[OPT] UNKNOWN FCT ID "+functionId+" msg:"+"function id "+" unknown");
    throw NewOptimizerExceptionHelper.internalError("function id "+" unknown");		  
	}
  }

  /**
   * Builds the variable for the id through createEvaluationVariable and wraps it in an artificial
   * evaluation node.
   */
  public EvaluationNode createEvaluationNode(int functionId, List inputVars) throws LeSelectException {
	return createArtificialEvaluationNode(createEvaluationVariable(functionId, inputVars));
  }
  
  /**
   * Builds the tree toInteger(x) with one FUNCTION child and result type INTEGER.
   */
  private PlanEvalVariable createCastInteger(PlanVariable inputVar)
  throws LeSelectException {
	FakeVariable opV1 = new FakeVariable(0, inputVar);
	Node varNode = new Node(opV1, Node.VARIABLE);
	varNode.setResultType(opV1.getType());
	// Upper-casing with Locale.ENGLISH keeps the function name stable whatever the default locale;
	// under a Turkish locale, for example, i would otherwise become a dotted capital I.
	Function function = new Function("toInteger".toUpperCase(Locale.ENGLISH));
	function.setId(FunctionRepository.TO_INTEGER);
	Node toIntegerNode = new Node(function, Node.FUNCTION);
	toIntegerNode.setNumberOfChildren(1);
	toIntegerNode.setChild(0, varNode);
	toIntegerNode.setResultType(WrapperTypes.INTEGER);
	List inputVars2 = new ArrayList();
	inputVars2.add(inputVar);
	Expression exp = new ExpressionNAImpl(toIntegerNode, inputVars2, anETF);
	return createEvalVariable(exp);
  }
  
  /**
   * Same shape as createCastInteger but calls toDecimal, typed DECIMAL.
   */
  private PlanEvalVariable createCastDecimal(PlanVariable inputVar)
  throws LeSelectException {
	FakeVariable opV1 = new FakeVariable(0, inputVar);
	Node varNode = new Node(opV1, Node.VARIABLE);
	varNode.setResultType(opV1.getType());
	Function function = new Function("toDecimal".toUpperCase(Locale.ENGLISH));
	function.setId(FunctionRepository.TO_DECIMAL);
	Node toDecimalNode = new Node(function, Node.FUNCTION);
	toDecimalNode.setNumberOfChildren(1);
	toDecimalNode.setChild(0, varNode);
	toDecimalNode.setResultType(WrapperTypes.DECIMAL);
	List inputVars2 = new ArrayList();
	inputVars2.add(inputVar);
	Expression exp = new ExpressionNAImpl(toDecimalNode, inputVars2, anETF);
	return createEvalVariable(exp);
  }
  
  /**
   * Builds the tree IF_ELSE(x IS NULL, 0, 1), typed INTEGER.
   */
  private PlanEvalVariable createDeNullifiedVariable(PlanVariable inputVar)
  throws LeSelectException {
	FakeVariable opV1 = new FakeVariable(0, inputVar);
	Node varNode = new Node(opV1, Node.VARIABLE);
	varNode.setResultType(opV1.getType());
	Function function = new Function("ifElse".toUpperCase(Locale.ENGLISH));
	function.setId(FunctionRepository.IF_ELSE);
	Node ifelseNode = new Node(function, Node.FUNCTION);
	ifelseNode.setNumberOfChildren(3);
	// IS_NULL is built as a binary node comparing x with a null constant typed like x, rather than
	// as a one-child test.
	Node nodeIsNull = new Node(null, Node.IS_NULL, 2);
	Node nullConstant = new Node(new Constant(WrapperTypes.NULL, null), Node.CONSTANT, 0);
	nullConstant.setResultType(varNode.getResultType());
	nodeIsNull.setChild(0, varNode);
	nodeIsNull.setChild(1, nullConstant);
	nodeIsNull.setResultType(WrapperTypes.BOOLEAN);
	ifelseNode.setChild(0, nodeIsNull);
	Node zeroConstant = new Node(new Constant(WrapperTypes.INTEGER, "0"), Node.CONSTANT, 0);
	zeroConstant.setResultType(WrapperTypes.INTEGER);
	ifelseNode.setChild(1, zeroConstant);
	Node oneConstant = new Node(new Constant(WrapperTypes.INTEGER, "1"), Node.CONSTANT, 0);
	oneConstant.setResultType(WrapperTypes.INTEGER);
	ifelseNode.setChild(2, oneConstant);
	ifelseNode.setResultType(WrapperTypes.INTEGER);
	List inputVars2 = new ArrayList();
	inputVars2.add(inputVar);
	Expression exp = new ExpressionNAImpl(ifelseNode, inputVars2, anETF);
	return createEvalVariable(exp);
  }

  /**
   * Builds NVL(x, 1), typed INTEGER, so the value 1 takes the place of a null x.
   */
  private PlanEvalVariable createDeNullifiedCountVariable(PlanVariable inputVar)
  throws LeSelectException {
  FakeVariable opV1 = new FakeVariable(0, inputVar);
  Node varNode = new Node(opV1, Node.VARIABLE);
  varNode.setResultType(opV1.getType());
  Function function = new Function("nvl".toUpperCase(Locale.ENGLISH));
  function.setId(FunctionRepository.NVL);
  Node nvlNode = new Node(function, Node.FUNCTION);
  nvlNode.setNumberOfChildren(2);
  nvlNode.setChild(0, varNode);
  Node oneConstant = new Node(new Constant(WrapperTypes.INTEGER, "1"), Node.CONSTANT, 0);
  oneConstant.setResultType(WrapperTypes.INTEGER);
  nvlNode.setChild(1, oneConstant);
  nvlNode.setResultType(WrapperTypes.INTEGER);
  List inputVars2 = new ArrayList();
  inputVars2.add(inputVar);
  Expression exp = new ExpressionNAImpl(nvlNode, inputVars2, anETF);
  return createEvalVariable(exp);
  }

  /**
   * Builds IF_ELSE(x1 IS NULL, 0, x2), typed INTEGER. x1 and x2 are FakeVariables 0 and 1,
   * matching the order of the input list.
   */
  private PlanEvalVariable createDeNullifiedVariable(PlanVariable inputVar1, PlanVariable inputVar2)
  throws LeSelectException {
	FakeVariable opV1 = new FakeVariable(0, inputVar1);
	Node varNode1 = new Node(opV1, Node.VARIABLE);
	varNode1.setResultType(opV1.getType());
	FakeVariable opV2 = new FakeVariable(1, inputVar2);
	Node varNode2 = new Node(opV2, Node.VARIABLE);
	varNode2.setResultType(opV2.getType());
	Function function = new Function("ifElse".toUpperCase(Locale.ENGLISH));
	function.setId(FunctionRepository.IF_ELSE);
	Node ifelseNode = new Node(function, Node.FUNCTION);
	ifelseNode.setNumberOfChildren(3);
	Node nodeIsNull = new Node(null, Node.IS_NULL, 2);
	Node nullConstant = new Node(new Constant(WrapperTypes.NULL, null), Node.CONSTANT, 0);
	nullConstant.setResultType(varNode1.getResultType());
	nodeIsNull.setChild(0, varNode1);
	nodeIsNull.setChild(1, nullConstant);
	nodeIsNull.setResultType(WrapperTypes.BOOLEAN);

	ifelseNode.setChild(0, nodeIsNull);
	Node zeroConstant = new Node(new Constant(WrapperTypes.INTEGER, "0"), Node.CONSTANT, 0);
	// Unlike in the one-input form, the 0 constant takes the type of x1 instead of INTEGER.
	zeroConstant.setResultType(opV1.getType());
	ifelseNode.setChild(1, zeroConstant);
	ifelseNode.setChild(2, varNode2);
	ifelseNode.setResultType(WrapperTypes.INTEGER);
	List inputVars = new ArrayList();
	inputVars.add(inputVar1);
	inputVars.add(inputVar2);
	Expression exp = new ExpressionNAImpl(ifelseNode, inputVars, anETF);
	return createEvalVariable(exp);
  }
  
  public EvaluationNode createCoaelesceNode(PlanVariable inputVar) throws LeSelectException {
	return createArtificialEvaluationNode(createCoaelesceVariable(inputVar));
  }
  
  /**
   * Builds IF_ELSE(x IS NULL, 1, x), where the constant 1 and the result take x's own type. Both x
   * leaves use the same FakeVariable index 0.
   */
  private PlanEvalVariable createCoaelesceVariable(PlanVariable inputVar) throws LeSelectException {
	FakeVariable opV1 = new FakeVariable(0, inputVar);
	Node varNode = new Node(opV1, Node.VARIABLE);
	int type = opV1.getType();
	varNode.setResultType(type);
	Function function = new Function("ifElse".toUpperCase(Locale.ENGLISH));
	function.setId(FunctionRepository.IF_ELSE);
	Node ifelseNode = new Node(function, Node.FUNCTION);
	ifelseNode.setNumberOfChildren(3);
	Node nodeIsNull = new Node(null, Node.IS_NULL, 2);
	Node nullConstant = new Node(new Constant(WrapperTypes.NULL, null), Node.CONSTANT, 0);
	nullConstant.setResultType(varNode.getResultType());
	nodeIsNull.setChild(0, varNode);
	nodeIsNull.setChild(1, nullConstant);
	nodeIsNull.setResultType(WrapperTypes.BOOLEAN);
	Node oneConstant = new Node(new Constant(type, "1"), Node.CONSTANT, 0);
	oneConstant.setResultType(type);
	Node otherNode = new Node(opV1, Node.VARIABLE);
	otherNode.setResultType(type);
	ifelseNode.setChild(0, nodeIsNull);
	ifelseNode.setChild(1, oneConstant);
	ifelseNode.setChild(2, otherNode);
	ifelseNode.setResultType(type);
	List inputVars = new ArrayList();
	inputVars.add(inputVar);
	// The input is listed twice, once per leaf, though both leaves point at index 0.
	inputVars.add(inputVar);
	Expression exp = new ExpressionNAImpl(ifelseNode, inputVars, anETF);
	return createEvalVariable(exp);
  }
  
  /**
   * Builds IF_ELSE(x IS NULL, 0, x), typed like x. The constant held in oneConstant is "0", and
   * opV2 serves only to set the type of the last child, which reuses opV1.
   */
  public PlanEvalVariable createCountForNullVariable(PlanVariable inputVar) 
  throws LeSelectException {
	FakeVariable opV1 = new FakeVariable(0, inputVar);
	Node varNode = new Node(opV1, Node.VARIABLE);
	int type = opV1.getType();
	varNode.setResultType(opV1.getType());
	Function function = new Function("ifElse".toUpperCase(Locale.ENGLISH));
	function.setId(FunctionRepository.IF_ELSE);
	Node ifelseNode = new Node(function, Node.FUNCTION);
	ifelseNode.setNumberOfChildren(3);
	Node nodeIsNull = new Node(null, Node.IS_NULL, 2);
	Node nullConstant = new Node(new Constant(WrapperTypes.NULL, null), Node.CONSTANT, 0);
	nullConstant.setResultType(varNode.getResultType());
	nodeIsNull.setChild(0, varNode);
	nodeIsNull.setChild(1, nullConstant);
	nodeIsNull.setResultType(WrapperTypes.BOOLEAN);
	Node oneConstant = new Node(new Constant(type, "0"), Node.CONSTANT, 0);
	oneConstant.setResultType(type);
	FakeVariable opV2 = new FakeVariable(0, inputVar);
	Node otherNode = new Node(opV1, Node.VARIABLE);
	otherNode.setResultType(opV2.getType());
	ifelseNode.setChild(0, nodeIsNull);
	ifelseNode.setChild(1, oneConstant);
	ifelseNode.setChild(2, otherNode);
	ifelseNode.setResultType(type);
	List inputVars = new ArrayList();
	inputVars.add(inputVar);
	inputVars.add(inputVar);
	Expression exp = new ExpressionNAImpl(ifelseNode, inputVars, anETF);
	return createEvalVariable(exp);
  }
  
  public ExpressionTreeFactory getExpressionTreeFactory() {
	  return anETF;
  }

	public OptimizerParameters getOptimizerParameters()
	{
	    return this.optimizerParameters;
	}
	

	
  public int getNbParameters()
  {
    return nbParameters; 
  }
  
  /**
   * Must be set before the first getParameterIncrement call, which copies the value once.
   */
  public void setNBParameters(int nbParameters)
  {
    this.nbParameters = nbParameters;
  }
  
  /**
   * Created lazily from the current count; later setNBParameters calls do not reach an existing
   * Increment.
   */
  public Increment getParameterIncrement()
  {
    if(parameterIncrement == null)
      parameterIncrement = new Increment(getNbParameters());
    return parameterIncrement;
  }
  
  public final PlanNode createCQGNode(CQG cqg) throws LeSelectException {
    return new CQGPlanNodeImpl(this , cqg);
  }
    
    /**
     * Binding parameter variables per query node, created on first use by getBindingParameter.
     */
    private Hashtable<QueryNode,List> bindingParameters = null;

    /**
     * Returns the one variable per (query node, index) pair, creating and storing it on first
     * request; a later call with the same index returns it unchanged and ignores its columnName.
     * Lookup is a linear scan of that node's list.
     */
    public PlanBindingParameterVariable getBindingParameter(QueryNode aTerm, int index, String columnName){
    	if (bindingParameters==null){
    		bindingParameters = new Hashtable<QueryNode,List> ();
    	}
    	List<PlanBindingParameterVariable> paramVars = bindingParameters.get(aTerm);
    	if (paramVars==null){
    		paramVars = new ArrayList();
    		bindingParameters.put(aTerm, paramVars);
    	}
    	for (int i=0; i<paramVars.size(); i++){
    		PlanBindingParameterVariable bVar = paramVars.get(i);
    		if (bVar.getIndex()==index){
    			return bVar;
    		}
    	}
    	PlanBindingParameterVariable bVar = new PlanBindingParameterVariableImpl(aTerm, index, columnName, this);
    	paramVars.add(bVar);
    	
    	return bVar;
    }

    /**
     * Returns null when no binding parameter was ever requested, or none for this query node.
     */
    public List<PlanBindingParameterVariable> getAllBindingParameters(QueryNode aTerm){ 
    	if (bindingParameters==null) {
    		return null;
    	}
    	return (List<PlanBindingParameterVariable>)bindingParameters.get(aTerm);
    }
    

  /**
   * This tree itself is the origin of the variable.
   */
  public EvaluationNode createEvaluationNode(Expression exp) throws LeSelectException {
	return new EvaluationNodeImpl(this, createEvalVariable(this, exp));
  }
  
  /**
   * Each evaluation variable gets its own evaluation node under a one-column projection, and the
   * projections become the union's children in list order: 3 variables give a union over 3
   * projections. The union is marked optimized before it is returned.
   */
  public UnionNode createUnionOfEvaluations(List<PlanEvalVariable> evals) throws LeSelectException {
	  UnionNode unionAll = null;
	  ProjectionNode[] projectionNodes = new ProjectionNode[evals.size()];
	  EvaluationNode[] evalNodes = new EvaluationNode[evals.size()];
	  for (int i = 0; i < evalNodes.length; i++) {
		  evalNodes[i] = new EvaluationNodeImpl(this, evals.get(i));
		  Vector variables = new Vector();
		  variables.add(evals.get(i));
		  projectionNodes[i] = new ProjectionNodeImpl(this, variables);
		  projectionNodes[i].setSubnode(evalNodes[i]);
	  }
	  unionAll = new UnionNodeImpl(this);
	  unionAll.setSubnodes(projectionNodes);		  
	  unionAll.markOptimized();
	  return unionAll;
  }
    
	/**
	 * All evaluation nodes share one origin object; no projection sits above them and the union is
	 * not marked optimized.
	 */
	public UnionNode createUnionOfEvaluationsFromExpressions(List<Expression> evals) throws LeSelectException {
	    UnionNode result = null;
	    Object origin = new Object();
	    EvaluationNode[] evalNodes = new EvaluationNode[evals.size()];
	    for (int i = 0; i < evalNodes.length; i++) {
	      evalNodes[i] = new EvaluationNodeImpl(origin, this, evals.get(i));
	    }
	    result = new UnionNodeImpl(this);
	    result.setSubnodes(evalNodes);
	    return result;
	  }

	public Expression createExpression(AnalysedExpressionNode analysedNode) throws LeSelectException {
		return new ExpressionNAImpl(analysedNode, anETF, this);
	}
    
    /**
     * Each call uses a new Object as origin, so no two variables built here share one.
     */
    public PlanEvalVariable createEvalvariable(AnalysedExpressionNode analysedNode) throws LeSelectException {
    	return new PlanEvalVariableImpl(new Object(), createExpression(analysedNode), this);
    }
	
  /**
   * Ids come from nbCacheNodes by post-increment, so the first cache node of a tree gets 0, the
   * next 1. The node is not registered; registerCacheNode must be called for getCacheNode to find
   * it.
   */
  public CacheNode createCacheNode(PlanNode child, List<PlanVariable> outputVars) throws LeSelectException {
    CacheNode planNode = new CacheNodeImpl(new Integer(nbCacheNodes ++), outputVars, this);
    planNode.setIthSubnode(child, 0);
    return planNode;
  }
  
  public CacheNode createCacheNode(List<PlanVariable> outputVars)
  throws LeSelectException {
    return new CacheNodeImpl(new Integer(nbCacheNodes ++), outputVars, this);
  }
  
  public PlanCacheReferenceVariable createCacheReferenceVariable(PlanVariable cacheVar)
  {
	  return new PlanCacheReferenceVariable (cacheVar);
  }
  
  /**
   * The map is created on first registration; registering a second node with the same id replaces
   * the first.
   */
  public void registerCacheNode(CacheNode cache){
    if (cacheMap == null)
      cacheMap = new HashMap<Integer, CacheNode>();
    cacheMap.put(cache.getId(), cache);
  }
  
  
  /**
   * Looks up nodes put there by registerCacheNode; called before any registration, cacheMap is
   * still null and the call throws NullPointerException.
   */
  public CacheNode getCacheNode(Integer cacheId){
    return cacheMap.get(cacheId);
  }
    
    /**
     * Adds the disjunctions to a new conjunction in list order; an empty list gives a conjunction
     * with no disjunctions.
     */
    public Conjunction createConjunction(List<Disjunction> disjunctions) throws LeSelectException {
        Conjunction conj = new ConjunctionNAImpl(anETF);
        for (Disjunction disj : disjunctions) {
            conj.addDisjunction(disj);
        }
        return conj;
    }
  
  public BindingParameterNode createBindingParameterNode(PlanBindingParameterVariable param) 
  throws LeSelectException {
    return new BindingParameterNodeImpl(param, this);
  }
  
  public  BindingFunctionNode createBindingFunctionNode(Disjunction aDisjunction) 
  throws LeSelectException {
    return new BindingFunctionNodeImpl(this, aDisjunction);
  }

  
  public StarSemiJoinNode createStarSemiJoinNode() throws LeSelectException {
    return new StarSemiJoinNodeImpl(this);
  }
  

  
  /**
   * Comparison collation of the query's connection, read on each call.
   */
  public Collation getCompCollation() {
    return queryContext.getConnectionContext().getCompCollation();
  }

  public QueryContext getQueryContext() {
	  return queryContext;
  }

  public Collation getSortCollation() {
    return queryContext.getConnectionContext().getSortCollation();
  }

  // Collects the nodes level by level, so that children always lie above their parents in the stack.
  public static Stack<PlanNode> getBottomUpTraversalStack (PlanNode node){
    Stack<PlanNode> stack = new Stack<PlanNode>();
    stack.push(node);
    for (int i=0 ; i< stack.size() ; i++){
        node  = stack.get(i);
        PlanNode [] children = node.getSubnodes();
        for (int j=0 ; j< children.length ; j++){
            PlanNode child = children[j];
            stack.push(child);
        }
    }
    return stack;
  }
  
  
  /**
   * Next cache node id; createCacheNode reads and then increments it.
   */
  private int nbCacheNodes = 0;
  
  /**
   * Cache nodes by id, filled only through registerCacheNode.
   */
  private Map<Integer, CacheNode> cacheMap = null;
  
}
