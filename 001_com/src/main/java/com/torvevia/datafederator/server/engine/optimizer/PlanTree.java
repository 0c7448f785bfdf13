package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/** Variable correlator: creates and retrieve query variables. <BR>
 * Create query variables, keep track of them, and creates plan nodes (termed
 * 'n-ary' nodes, as it should be, nodes with any number of child, except those
 * exceptional guys which have two children contrary to the others. <br>
 * pay attention to the childs of a variable were initialized <b>before</b>
 * adding it to the tree. This is because you cannot change the internals of a
 * variable once created. ALMOST true.
 *
 */

public interface PlanTree {
    /** Create a corresponding bind join variable given the arguments.
     *  @param outerVar join outer variable.
     *  @param innerVar join inner variable.
     *  @return the created variable.
     */
    public PlanBindJoinVariable createBindJoinVariable(final PlanVariable outerVar, final PlanVariable innerVar);

    /** Create an artificial aggregate variable (i.e. used to re-aggregate aggregated data)
     * @param aggregateType The type of the aggregate.
     * @param distinct Distinctness of the artificial aggregate.
     * @param operand The artificial aggregate operand.
     * @param rollUp If the aggregate is roll-up-able.
     * @return the created variable.
     */
    public PlanAggregatVariable createArtificialAggregatVariable(final int aggregateType,
                                                                 final boolean distinct,
                                                                 final PlanVariable operand,
                                                                 final boolean rollUp);

    /** Create an evaluation variable.
     * @param operator operator of evaluation.
     * @param operands operands of the evaluation.
     * @return a new variable corresponding to operator(operands).
     * @throws LeSelectException unrecognized operator.
     */
    public PlanEvalVariable createEvalVariable(Object operator, Expression operands) throws LeSelectException;

    /** Create an evaluation variable with no operator specified.
     * @return a new variable corresponding to ? (variable).
     * @throws LeSelectException the given string is not recognized by the
     *         correlator ?variable_equivalent.
     */
    public PlanEvalVariable createEvalVariable(Expression operands) throws LeSelectException;

    /** Construct a variable that represents a set of variables or literals {v1, v2, .... vn}
     * @param vars The set of the represented variables
     * @return The variable representing the set 
     * @throws LeSelectException */
    public PlanSetVariable createPlanSetVariable(PlanVariable[] vars) throws LeSelectException;

/** Add an equivalency definition on variables.
    * @param var1 variable term of the equality for a lesser cost.
    * @param var2 second variable term of the equality.
    */
    public void addEquivalency(PlanVariable var1, PlanVariable var2);

/** Equivalent function for variables.
     * @param plv1 first query variable.
     * @param plv2 second query variable.
     * @return true iff var1 and var2 are considered identical.
     */
    public boolean areEquivalent(PlanVariable plv1, PlanVariable plv2);

    /** Return the dependents expressions that use the given variable
     * @param plv The given variable
     * @return The list of dependents that use the given variable
     */
    public List getDependents(PlanVariable plv);

    /** On a PlanTable, lookup the internal registry and either return the same object,
     * or if object is not known, register it.
     * @param table The table to be registered
     * @return The registered table
     * @throws LeSelectException */
    public QueryTable getDuplicate(QueryTable table) throws LeSelectException;

/** Return the quotient set of variables. so that
     * non variable operands are eliminated.
     * @return variable quotient set.
     */
    public VariableQuotientSet getQuotientSet();

/** Get the variables bound to the given table.
     * @param table bind table.
     * @return vector of bound variables.
     */
    public Vector getTableVariables(QueryTable table);

/** Get the variables of a query table sorted on the column
     * index in an array (gaps can occur).
     * You should consider this array as read-only.
     * @param table table of variables.
     * @param tableMetaData table metadata.
     * @return array of variables (or null).
     * @throws LeSelectException
     */
    public PlanTableVariable[] getTableVariablesAsArray(QueryTable table, TableMetaData tableMetaData)
            throws LeSelectException;

/** Get the tables involved in the tree.
     * @return enumeration of varaibles.
     */
    public Enumeration getTables();

    /** Create a binding parameter.
     *  @param pred The current predicate accessing the binding parameter
     *  @param pos The position within the group of binding parameters for this predicate
     *  @param dataType The datatype of the binding parameter
     *  @return A variable corresponding to this binding parameter
     */
    public PlanBindingParameterVariable getBindingParameter(QueryNode pred, int pos, String dataType);

    /** Return a list of all the binding parameters in the given plan.
     * @param root the root of the plan containing the binding parameters.
     * @return the list of the binding parameters of the given plan.
     */
    public List<PlanBindingParameterVariable> getAllBindingParameters(QueryNode root);

    /** Create a scan access node given a query table and a binding pattern.
     * @param table query table.
     * @param pattern binding pattern.
     * @return the created scan access node.
     * @throws LeSelectException error creating node or unrecognized column.
     */
    public ScanAccessNode createScanAccessNode(QueryTable table, BindingPattern pattern) throws LeSelectException;

    /** Create a scan access node given a query table, a {@code BindingPattern}, and a distinct marker.
     *  @param table base table.
     *  @param bp {@code BindingPattern} (hints) for access to the table.
     *  @param aDistinctLocalization given distinct marker.
     *  @return the created scan node.
     *  @throws LeSelectException unrecognized column in the binding pattern or
     *          error creating the node.
     */
    public ScanAccessNode createScanAccessNode(QueryTable table, BindingPattern bp, boolean aDistinctLocalization)
            throws LeSelectException;

    /** Create a filter node given a disjunction.
     * @param disj disjunction for the filter.
     * @return the created filter node.
     * @throws LeSelectException error creating the node.
     */
    public FilterNode createFilterNode(Disjunction disj) throws LeSelectException;

    /** Create a binding function node given a disjunction.
     * @param disj disjunction of operands of the binding function
     * @return the created binding function node.
     * @throws LeSelectException error creating the node.
     */

    public BindingFunctionNode createBindingFunctionNode(Disjunction disj) throws LeSelectException;

    /** Create a filter node given a conjunction.
     * @param conj the conjunction for the filter.
     * @return the created filter node.
     * @throws LeSelectException error creating the node.
     */
    public FilterNode createFilterNode(Conjunction conj) throws LeSelectException;

    /** Create an artificial evaluation node (no variable will correspond to
     * it) which will be used in filter nodes.
     * @param expression corresponding expression.
     * @return the created evaluation node.
     * @throws LeSelectException if the expression tree cannot be valuated.
     */
    public EvaluationNode createArtificialEvaluationNode(Expression expression) throws LeSelectException;

    /** Create an evaluation node which will be a variable's generator. The
     * expression can be retrieved in the evaluation variable.
     * @param pev evaluation variable to generate.
     * @return the created evaluation node.
     * @throws LeSelectException if the expression tree cannot be valuated.
     */
    public EvaluationNode createArtificialEvaluationNode(PlanEvalVariable pev) throws LeSelectException;

    /** Create an evaluation node which will be a variable's generator. The
     * expression can be retrieved in the evaluation variable. The AnalysedExpressionNode goal
     * is to specify the Sybase_Like option a evaluate the generated SQL like.
     * @param anExpr Expression containing options
     * @param vars list of the leaves in the expression tree
     * @return The created node
     * @throws LeSelectException
     */
    public EvaluationNode createArtificialEvaluationNode(AnalysedExpressionNode anExpr, List vars)
            throws LeSelectException;

    /** Create a bind join node, hopping with the given variables to the given
     * table.
     * @param variables variable holding parameters.
     * @param table table to hop to.
     * @return the created BindJoinNode.
     * @throws LeSelectException
     */
    public BindJoinNode createBindJoinNode(PlanVariable[] variables, QueryTable table) throws LeSelectException;

    // may be we should have them created directly into BindQueryNode ?
    /** Create a multiple bind join with the given node and variables.
     * @param bindVars joined variables.
     * @param useInOperator true if the IN operator of unexecuted form must be used, false otherwise
     * @return a multiple BindJoin node joining the given variables to the
     *         provided node.
     * @throws LeSelectException if the node cannot be created.
     */
    public BindJoinNode createCommonBindJoinNode(PlanBindJoinVariable[] bindVars, boolean useInOperator)
            throws LeSelectException;

    /** Create a bind query node on the given variables.
     * @param variables bound variables.
     * @return the created node.
     * @throws LeSelectException cannot create.
     */
    public BindQueryNode createBindQueryNode(PlanVariable[] variables) throws LeSelectException;

    /** Create a bind query node from an access restriction node.
     * @param restrictionNode access restriction node.
     * @return the created node.
     * @throws LeSelectException cannot create.
     */
    public BindQueryNode createBindQueryNode(AccessRestrictionNode restrictionNode) throws LeSelectException;

    /** Create a hashJoinNode with the given childs.
     * @param leftVars left expressions.
     * @param rightVars right expressions.
     * @param joinKind left, full or inner join.
     * @return the hash join node created.
     * @throws LeSelectException unable to create.
     */
    public HashJoinNode createHashJoinNode(Vector leftVars, Vector rightVars, int joinKind) throws LeSelectException;

    /** Create an empty AND join node.
     * @return the created NLJoinNode.
     * @throws LeSelectException cannot create.
     */
    public NLJoinNode createNLJoinNode() throws LeSelectException;

    /** Create one of {@link OJoinNodeImpl2} subclasses, given a type.
     * Theses nodes are reserved for some very simple OJ predicates, generally null-rejected.
     * @param joinType see {@link IJoin}.
     * @return the optimized left join node.
     * @throws LeSelectException cannot create.
     */
    public OJoinNode createOJoinNode(int joinType) throws LeSelectException;

    /** Create a Projection node on the given variables.
     *  @param variables variables the project node will output.
     *  @return the created node.
     *  @throws LeSelectException cannot create.
     */
    public ProjectionNode createProjectionNode(Vector variables) throws LeSelectException;

    /** Create a String node on the given parameter variable and datatype.
     * @param paramVar The variable corresponding to the binding parameter
     * @return The BindingParameterNode.
     * @throws LeSelectException cannot create.
     */
    public BindingParameterNode createBindingParameterNode(PlanBindingParameterVariable paramVar)
            throws LeSelectException;

    /** Create a bind hop from variables to a given table and the attached
     * BindPattern.
     * @param bindingTable table to bind.
     * @param bindedVariables variables set to provide constants for the join.
     * @param exportedVariables variables set of returned columns.
     * @param restrictions end qualifiers.
     * @return a new bind hop node.
     * @throws LeSelectException cannot create.
     */
    public BindAccessNode createBindAccessNode(QueryTable bindingTable, PlanVariable[] bindedVariables,
                                                      Vector exportedVariables, BindingPattern restrictions)
            throws LeSelectException;

    /** Create a union node with duplicates.
     * @return a new hash n-ary union node.
     * @throws LeSelectException cannot create.
     */
    public UnionNode createUnionNode() throws LeSelectException;

    /** Create a distinct union node, eliminating after the concatenation.
     * @return a new hash n-ary distinct union node.
     * @throws LeSelectException cannot create.
     */
    public UnionNode createUnionDistinctNode() throws LeSelectException;

    /** Create a distinct node on the given variables.
     * @param distinctVars variables on which to remove duplicates.
     * @return a sort node on the given variables.
     * @throws LeSelectException cannot create.
     */
    public DistinctNode createDistinctNode(Vector distinctVars) throws LeSelectException;

    /** Create a global group by aggregation node, with no grouping
     * variable. useful to get whole aggregation on a table.
     * @param aggregateVariables variables input by the aggregate.
     * @return a new group by node without grouping.
     * @throws LeSelectException cannot create.
     */
    public AggregateNode createAggregateNode(Vector aggregateVariables) throws LeSelectException;

    /**
     * Same as the overload without the flag; isPartial marks whether the aggregation is partial.
     */
    public AggregateNode createAggregateNode(Vector aggregateVariables, boolean isPartial)
            throws LeSelectException;

    /** Create a group by aggregating node, grouping on the given variables.
     * Intelligenly select the cheaper implementation of a group by node that
     * should return a row for each group and with a group by default clause (null strings
     * should match).
     * @param aggregateVariables variables input by the aggregate.
     * @param groupVariables grouping the aggregation.
     * @return a new group by node with grouping.
     * @throws LeSelectException cannot create.
     */
    public GroupByAggregateNode createGroupByAggregateNode(Vector aggregateVariables, Vector groupVariables)
            throws LeSelectException;

    /**
     * Same as the overload without the flag; isPartial marks whether the grouped aggregation is
     * partial.
     */
    public GroupByAggregateNode createGroupByAggregateNode(Vector aggregateVariables, Vector groupVariables,
                                                                  boolean isPartial) throws LeSelectException;

    /** Create a sorted aggregation node, grouping on the given variables.
     * This variables MUST be sorted in preceding nodes.
     * @param aggregateVariables variables input by the aggregate.
     * @param groupVariables grouping the aggregation.
     * @return a new group by node single scanning the input data.
     * @throws LeSelectException cannot create.
     */
    public GroupByAggregateNode createOrderedGroupByAggregateNode(Vector aggregateVariables, Vector groupVariables)
            throws LeSelectException;

    /** Create a orderUnion node: like a sort node, under each children
     * appropriate ordering is requested. You CANNOT specify order.
     * @param collation sort collation.
     * @return the created ordered union node..
     * @throws LeSelectException cannot create.
     */
    public OrderedUnionNode createOrderedUnionNode(Collation collation) throws LeSelectException;

    /** Create a sort node. In-order list of variables and order to sort.
     * @param colVar variables the sort will order data.
     * @param colVarOrder array which contains such value i  the {@link IQuery} constants ASCENDING
     *            or DESCENDING, specifying the order to use with the i-th
     *            variable.
     * @param collation collation of this sort node.
     * @return the first created ordered node.
     * @throws LeSelectException cannot create.
     */
    public OrderByNode createOrderByNode(PlanVariable[] colVar, int[] colVarOrder, Collation collation)
            throws LeSelectException;

    /** Create a virtual table node.
     * @return the created node.
     * @throws LeSelectException
     */
    public StoreNode createStoreNode() throws LeSelectException;

    /** Create an analytic partition node. This node is
     * similar to a derivative analytic node in that it must partition the
     * incoming data according to some criteria and then computes one or several
     * (the couple (order by value, result) analytic values
     * @param anAnVar the list of couples (orderby value, result value) variables to be output + partitionning variables
     * @return The newly created AnalyticPartitionByNode
     * @throws LeSelectException
     */
    public AnalyticPartitionByNode createAnalyticPartitionNode(PlanAnalyticVariable[] anAnVar)
            throws LeSelectException;

    /** Create a bind join variable joining a variable to a table variable.
     *  @param outerVar join outer variable.
     *  @param innerVar join inner table variable.
     *  @return the created variable.
     */
    public PlanBindJoinVariable createBindJoinVariable(PlanVariable outerVar, PlanTableVariable innerVar);

    /** Create an empty plan node, predicate always false (no data). Indicates
     * a zero row table. Tuple size is set to zero.
     * @return the created node
     * @throws LeSelectException
     */
    public EmptyNode createEmptyNode() throws LeSelectException;

/** Create a bound predicate (term) given a variable and an expression node.
     * Restricts the variable to the values of the expression node.
     * @param plnBoolFiltExpr expression node.
     * @param plv variable to restrict.
     * @return the created term.
     * @throws LeSelectException error registering the term in the variable
     */
    public Term createTerm(ConditionalNode plnBoolFiltExpr, PlanVariable plv) throws LeSelectException;

    /** Create a bound predicate (term) given two variable lists. Restricts a
     * list of variables on the values of another list.
     * @param filterNode conditional node generating the API.
     * @param plvFirstList1 first list of variables.
     * @param plvFirstList2 second list of variables.
     * @return the created term.
     * @throws LeSelectException error registering the term in the variable
     */
    public Term createTerm(ConditionalNode filterNode, List plvFirstList1, List plvFirstList2) throws LeSelectException;

    /** Create a term from the left and right hand sides of the conditional node
     * which you'll need to compute. Restrict the left hand side expression to
     * the right hand side expression.
     * @param plnBoolFiltExpr conditional node generating the API.
     * @param plv1 the left hand side expression.
     * @param plv2 the second expression.
     * @return the created term.
     * @throws LeSelectException error registering the term in the variables
     */
    public Term createTerm(ConditionalNode plnBoolFiltExpr, Expression plv1, Expression plv2)
            throws LeSelectException;

    /** Create a new conjunction given terms and disjunctions.
     * @param allConjuncts list of disjunctions. (need to be sorted to ensure identical conjunctions may be recognized
     *            !!)
     * @return the new conjunction.
     * @throws LeSelectException cannot create.
     */
    public Conjunction createConjunction(List<Disjunction> allConjuncts) throws LeSelectException;

    /** Create a Disjunction for a list of terms. This disjunction will be the
     * {@code owner} of the associated terms.
     * @param alTerms list of disjuncts.
     * @return the created disjunction (with complete and separate disjuncts).
     * @throws LeSelectException.
     */
    public Disjunction createDisjunction(List alTerms) throws LeSelectException;

/**
     * Create a Disjunction for a list of negated terms. This disjunction will be the
     * {@code owner} of associated terms.
     * @param alTerms  : list of disjuncts
     * @throws LeSelectException creation error.
     */
    public Disjunction createNegatedDisjunction(List<Term> alTerms) throws LeSelectException;

/** Create a simple disjunction which represents a binding parameter: a disjunction with one single term.
     * @param left variable of the bound term.
     * @param right right hand argument of the bound term (bindingParameter).
     * @return the associated disjunction.
     * @throws LeSelectException.
     */
    public Disjunction createSimpleBindingDisjunction(PlanVariable left, PlanEvalVariable right)
            throws LeSelectException;

/** Create an evalution node which multiply the given variables.
     * @param gseVars variables to be multiplied
     * @return the created node
     * @throws LeSelectException creation error.
     */
    public EvaluationNode createMultiplyNode(List gseVars) throws LeSelectException;

/** Create an evaluation variable which multiply the given variables.
     * @param gseVars variables to be multiplied
     * @return the created variable
     * @throws LeSelectException creation error.
     */
    public PlanEvalVariable createMultiplyVariable(List<PlanVariable> gseVars) throws LeSelectException;

    /** Create an evaluation node for the given operator and operands.
     * @param plnEvalOper operator to use.
     * @param plvEvalOpds list of operands.
     * @return the created node.
     * @throws LeSelectException creation error.
     */
    public EvaluationNode createEvaluationNode(int plnEvalOper, List plvEvalOpds) throws LeSelectException;

    /** Create an evaluation variable only (associated to a null evaluation node) for the given operator and operands.
     * @param plnEvalOper operator to use.
     * @param plvEvalOpds list of operands.
     * @return the created var
     * @throws LeSelectException creation error.
     */
    public PlanEvalVariable createEvaluationVariable(int plnEvalOper, List plvEvalOpds) throws LeSelectException;

    /** Evaluate an expression tree and return the resulting evaluation node.
     * Can be included in a filtre node for example
     * @param expressionTree expression tree to evaluate.
     * @return the created evaluation node.
     * @throws LeSelectException if the expression tree cannot be evaluated.
     */
    public EvaluationNode createEvaluationNode(Expression expressionTree) throws LeSelectException;

/** Create union of the operands of the different evaluations. The created node
     * has no bound variable.
     * @param gevOper operand set to produce (duplicate removal).
     * @return union all of the given evaluations operands.
     * @throws LeSelectException creation error.
     */
    public UnionNode createUnionOfEvaluations(List<PlanEvalVariable> gevOper) throws LeSelectException;

/** Create union of the operands of the different expressions. The created node
     * generates no new variables.
     * @param leExpr operand set to produce (duplicate removal).
     * @return union all of the given evaluations operands.
     * @throws LeSelectException creation error.
     */
    public UnionNode createUnionOfEvaluationsFromExpressions(List<Expression> leExpr) throws LeSelectException;

    /** Create an n-ary expression tree root from the given expression subtree,
     * and reassign the n-ary tree node's children variables.
     * @param aExpressionNode expression node.
     * @return the expression tree created, linked to the variable universe.
     * @throws LeSelectException unable to create the expression tree.
     */
    public Expression createExpression(AnalysedExpressionNode aExpressionNode) throws LeSelectException;

    /** Create (find) an evaluation variable for a given expression subtree.
     * @param aExpressionNode expression node.
     * @return the PlanEvalVariable created linked to the variable universe.
     * @throws LeSelectException unable to create the expression tree.
     */
    public PlanEvalVariable createEvalvariable(AnalysedExpressionNode aExpressionNode) throws LeSelectException;

/** Creates a division evaluation node.
    * @param lints2 Left side operand (dividend)
    * @param lints3 Right side operand (divisor)
    * @return Upon successful completion, a pointer to the newly created evaluation node. In case
    * of error, an {@code LeSelectException} is thrown.
    * @throws LeSelectException
    */
    public EvaluationNode createDivisionNode(PlanVariable lints2, PlanVariable lints3) throws LeSelectException;

/** Return an evaluation node returning a string.
    * @param string : the string
    * @return the evaluation node
    * @exception LeSelectException
    */
    public EvaluationNode createStringConstantNode(String string) throws LeSelectException;

    /** Create an Evaluation Node making a coalesce between 2 variables.
     *  @param plv A previously created variable containing a coalesce expression .
     *  @return the Evaluation node.
     *  @throws LeSelectException
     */
    public EvaluationNode createCoaelesceNode(PlanVariable plv) throws LeSelectException;

    /** Get the plan tree correlator helper (to push expressions in the correlator).
     * The returned instance must be thread safe.
     * @return the helper.
     * @see ExpressionTreeFactoryImpl
     */
    public ExpressionTreeFactory getExpressionTreeFactory();

    // Retrieve info from the Optimizer

    public OptimizerParameters getOptimizerParameters();

/** Retrieve the number of binding parameters. Used to get these parameters from the query.
    */
    public int getNbParameters();

/** Set the total number of bindings parameters.
     */
    public void setNBParameters(int aNbParameters);

/** Get the way to push parameters in a query
     */
    public Increment getParameterIncrement();

    /*
     * Return the query context
     */
    public QueryContext getQueryContext();

    /*
     * Return the sort collation
     */
    public Collation getSortCollation();

    /*
     * Return the comp collation
     */
    public Collation getCompCollation();

/**
     * Creates a leaf query given model
     *
     * @param aCQG - the description of the query that will be run on the source
     * @return the newly created leaf
     *
     * @throws LeSelectException
     */
    public PlanNode createCQGNode(CQG aCQG) throws LeSelectException;

/**
     * Creates a cache node
     * @param aParent plan node that will fill the cache node
     * @param lbVars cached variables
     * @return the newly created cache node
     * @throws LeSelectException
     */
    public CacheNode createCacheNode(PlanNode aParent, List<PlanVariable> lbVars) throws LeSelectException;

/**
     * Creates a cache node
     * @param lbVars cached variables
     * @return the newly created cache node
     * @throws LeSelectException
     */
    public CacheNode createCacheNode(List<PlanVariable> lbVars) throws LeSelectException;

/**
     * Registers a cacheNode
     * @param node Cache node to register
     * @throws LeSelectException
     */
    public void registerCacheNode(CacheNode node) throws LeSelectException;

/**
    * @param id Id of the cachenode to return
    * @return the cachenode associated to the given id
    * @throws LeSelectException
    */

    public CacheNode getCacheNode(Integer id) throws LeSelectException;

/**
    * Creates a star Sjoin node which is a semi-join with the star concept (i.e. join with dimension + semijoin with fact table).
    * Its goal is to optimise semi-join case on the fact table. The associated function space in binding-port analysis
    * allows to produce and optimized plan to support the binding patters on filter in these semi-joins.
    * @return The star sjoin node created.
    * @throws LeSelectException Node creation failed.
    */
    public StarSemiJoinNode createStarSemiJoinNode() throws LeSelectException;

/** Create a plan cache reference variable for the given cache plan variable.
    * @param planVariable the variable in a cache node.
    * @return A plan cache reference variable that reference the given variable. */
    public PlanCacheReferenceVariable createCacheReferenceVariable(PlanVariable planVariable);

}
