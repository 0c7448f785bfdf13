/*
 * Turns an analysed SQL operation tree into a tree of optimizer plan nodes in two passes over the
 * same tree. The parse pass (parseQuery and its helpers) registers plan variables in the plan
 * tree, builds one conjunction per WHERE or ON condition in `conjunctions`, collects the
 * evaluation variables of each term in `evaluations`, and records binding-relation equivalences in
 * the quotient set. The build pass (buildSubPlan and the buildSubPlanFrom… methods) then creates
 * projection, filter, aggregate, join, scan and set nodes, and reads back the conjunctions and
 * evaluation lists the parse pass stored. The build pass looks those entries up by the same
 * Condition and AnalysedTerm objects, so parsing must finish before building starts. buildPlan
 * drives both passes and finally stacks an optional order-by and a top projection on the result.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.AnalysedTerm;
import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.ProjectNode;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.analyser.NativeQuery;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.BindingPatterns;
import com.torvevia.datafederator.server.legacycore.CommonMetaData;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds per-query state: the two tables and the free-table vector are filled while parsing and
 * read while building, so one instance serves the single query given to the constructor.
 */
public final class PlanFactoryASQLQ extends PlanFactory
{

    /**
     * Supplies the root operation tree, the parameter count and the ORDER BY terms that buildPlan
     * reads.
     */
    private final AnalysedSQLQuery analysedQuery;
    /**
     * Passed to every conjunction and expression built here, including the empty conjunctions used
     * for cross products.
     */
    private final ExpressionTreeFactory expressionTreeFactory;
    /**
     * Receives a table and access-pattern pair for each table or native-query node parsed, and one
     * for each selected column taken from a table, so the same table can be entered more than
     * once.
     */
    private final Vector freeTables;
    /**
     * Keys a Condition to its ConjunctionNAImpl; an entry is made once per Condition object during
     * parsing and looked up by that same object in buildSubPlanFromTerm and
     * buildSubPlanFromOuterJoin.
     */
    private final Hashtable conjunctions;
    /**
     * Keys an AnalysedTerm to a Vector of PlanEvalVariable that must get evaluation nodes; filled
     * by parseCondition, addEvalVariable and makeProjectionNode, and read by buildSubPlanFromTerm.
     */
    private final Hashtable evaluations;

    
    /**
     * Recursive parse walk that dispatches on node type; it creates no plan nodes, only variables,
     * conjunctions and bookkeeping entries that the build pass relies on.
     */
    private final void parseQuery(QueryNode aQueryNode) throws LeSelectException
    {
        switch (aQueryNode.getType())
        {
	            
            // Views are rejected outright; the operation tree must already have them expanded
            // before the optimizer sees it.
            case QueryNode.VIEW : // view
            	TraceLog.M("[OPT] VIEW "
            			+ " msg:PF: QueryNode is a VIEW which is not supported by the optimizer, please rewrite the query before calling it.");
            	throw NewOptimizerExceptionHelper.internalError("PF: QueryNode is a VIEW which is not supported by the optimizer, please rewrite the query before calling it.");
        	case QueryNode.QUERY : // analysed term
                parseAnalysedTerm ((AnalysedTerm)aQueryNode);
                break;
            // A set operation has no condition of its own, so only its terms are parsed, in term
            // order.
            case QueryNode.SET : // set operation
            {
                SetOperationNode theNode = (SetOperationNode)aQueryNode;
                int nbSetTerms = theNode.getTermsCount();
                for (int indexSubnodes = 0 ; indexSubnodes < nbSetTerms ; indexSubnodes++)
                    parseQuery(theNode.getTerm(indexSubnodes));
                break;
            }
            // The ON condition is registered before either operand is parsed, so its conjunction
            // exists when buildSubPlanFromOuterJoin fetches it.
            case QueryNode.OUTERJOIN : // outer join
            {
                OuterJoinNode theNode = (OuterJoinNode)aQueryNode;
                parseCondition (theNode);
                parseQuery(theNode.getLeftOperations()) ;
                parseQuery(theNode.getRightOperations()) ;
                break;
            }
            // Tables and native queries both go through QueryTable and get a variable for every
            // column, used or not; a three-column table adds variables for indexes 0, 1 and 2.
            case QueryNode.TABLE : // table
            case QueryNode.NATIVE_QUERY : // native table
            {
                PlanTreeImpl thePlanTree = getPlanTree();
                QueryTable theTable = (QueryTable)aQueryNode;
                TableMetaData theMetaData = theTable.getTableMetaData();
                int nbCols = theMetaData.getColumnCount() ;
                for (int indexCols = 0 ; indexCols < nbCols ; indexCols++) {
                    PlanTableVariable var = new PlanTableVariableImpl ( theTable , indexCols, thePlanTree) ;
                    thePlanTree.add ( var ) ;
                }               
                // The table's access restriction is stored with it so scans can later honour the
                // same pattern.
                BindingPattern thePattern = getAccessRestriction(theTable);
                freeTables.addElement(new FreeTableAndPattern(theTable,thePattern));
                break;
            }
            // Any other node type ends parsing with an internal error.
            default :
            	TraceLog.M("[OPT]  "
            			+ " msg:PF: QueryNode's type is unknown.");
                throw NewOptimizerExceptionHelper.internalError("PF: QueryNode's type is unknown.");
        }
    }

    /**
     * Registers the plain table columns named in the select clause, then the term's WHERE
     * condition, then recurses into the from-clause entries that are not tables, since table
     * entries are leaves with nothing below to parse.
     */
    private final void parseAnalysedTerm ( final AnalysedTerm aTerm ) throws LeSelectException
    {
        int nbProjectNodes = aTerm.getSelectClauseTermsCount();
        for (int indexPNodes = 0 ; indexPNodes < nbProjectNodes ; indexPNodes++) {
            VariableNodeList theVariables = aTerm.getSelectClauseTerm(indexPNodes).getVariables();
            int nbVars = theVariables.getVariablesCount();
            for (int indexVars = 0 ; indexVars < nbVars ; indexVars++)
                if(theVariables.isAggregateVariable(indexVars) == false && theVariables.isAnalyticFunction(indexVars) == false) {
                    Variable theVariable = theVariables.getVariable(indexVars);
                    QueryNode theSource = theVariable.getFromEntity() ; 
                    // Only columns that come straight from a table or native query get a table
                    // variable here; columns of sub-queries are covered when that sub-node is
                    // parsed.
                    if ((theSource.getType() == QueryNode.TABLE)||(theSource.getType() == QueryNode.NATIVE_QUERY)) {
                        QueryTable theTable = (QueryTable)theSource ;
                        PlanTableVariable var = new PlanTableVariableImpl( theTable , 
                            theVariable.getIndexInFromEntity(), getPlanTree()) ;
                        getPlanTree().add(var);
                        BindingPattern thePattern = getAccessRestriction (theTable);
                        freeTables.addElement(new FreeTableAndPattern(theTable,thePattern));
                    }
                }
        }
        // Runs after the select variables are registered, so conjunction building finds their
        // table variables already in the plan tree.
        parseCondition(aTerm);
        int nbFCNodes = aTerm.getFromClauseTermsCount();
        for ( int indexFCNodes = 0 ; indexFCNodes < nbFCNodes ; indexFCNodes++) { 
            QueryNode theFCNode = aTerm.getFromClauseNode(indexFCNodes);
            // Tables and native queries in the from clause are not recursed into;
            // buildSubPlanFromTerm turns them into scans.
            if ((theFCNode.getType()!= QueryNode.TABLE)&&(theFCNode.getType()!=QueryNode.NATIVE_QUERY))
                parseQuery(theFCNode);
        }
    }

    /**
     * Builds the conjunction for a term's WHERE condition once, registers its variables, opens the
     * term's evaluation list, and for each binding-relation disjunction records its two sides as
     * equivalent in the quotient set.
     */
    private final void parseCondition ( final AnalysedTerm aTerm ) throws LeSelectException
    {
        Condition theCondition = aTerm.getCondition(); 
        // Collects the term's direct table and native-query children, used below to decide which
        // binding relations belong to this term.
        List tableNodes = new ArrayList();
        for( int i =0; i < aTerm.getFromClauseTermsCount(); i++) {
            QueryNode qnode = aTerm.getFromClauseNode (i);
            if (qnode.getType()==QueryNode.TABLE || qnode.getType()==QueryNode.NATIVE_QUERY)
                tableNodes.add((QueryTable)qnode);
        }
        // A term without a condition gets no conjunction and no evaluation list from here.
        if (theCondition != null)
            if(conjunctions.containsKey(theCondition) == false)
            {
                PlanTreeImpl thePlanTree = getPlanTree();
                ConjunctionNAImpl theConjunction = new ConjunctionNAImpl ( aTerm , theCondition , expressionTreeFactory, getPlanTree());
                conjunctions.put(theCondition, theConjunction) ;
                thePlanTree.addAll ( theConjunction.getVariables()) ;
                Vector termEvalVariables = new Vector();
                // The list is registered even if no evaluation variable is added, and it replaces
                // any list already stored for this term.
                evaluations.put(aTerm, termEvalVariables);
                int nbDisjunctions = theConjunction.countDisjunctions();
                for(int indexDisjs = 0 ; indexDisjs < nbDisjunctions ; indexDisjs++) 
                {
                    Disjunction theDisjunction = theConjunction.getDisjunction(indexDisjs);
                    // Only the first term of a binding-relation disjunction is read; its left and
                    // right expressions become the two sides of the equivalence.
                    if(theDisjunction.isBindingRelation())
                    {
                        Term theTerm = theDisjunction.getTerm(0);
                        Expression theLeftExpr = theTerm.getLeftExpression();
                        Expression theRightExpr = theTerm.getRightExpression();
                        PlanVariable theLeftVar, theRightVar;
                        // A bare column is used as is; a computed side such as a.x + 1 is wrapped
                        // in an evaluation variable, added to the plan tree and the term's
                        // evaluation list, and its input variables are registered too.
                        if(theLeftExpr.isSimpleVariable()) {
                            theLeftVar = (PlanVariable)theLeftExpr.getVariables().iterator().next();
                        }
                        else
                        {
                            theLeftVar = new PlanEvalVariableImpl(aTerm, theLeftExpr, getPlanTree());
                            thePlanTree.add(theLeftVar);
                            termEvalVariables.add(theLeftVar);
                            thePlanTree.addAll ( theLeftExpr.getVariables()) ;
                        }

                        if(theRightExpr.isSimpleVariable()) {
                            theRightVar = (PlanVariable)theRightExpr.getVariables().iterator().next();
                        }
                        else
                        {
                            theRightVar = new PlanEvalVariableImpl(aTerm, theRightExpr, getPlanTree());
                            thePlanTree.add(theRightVar);
                            termEvalVariables.add(theRightVar);
                            thePlanTree.addAll ( theRightExpr.getVariables()) ;
                        }

                        // Either side may have no table, so null is tested before the membership
                        // check.
                        QueryTable leftQueryTable = theLeftVar.getTable();
                        QueryTable rightQueryTable = theRightVar.getTable();
                        // The pair is recorded when at least one side belongs to a table directly
                        // in this term's from clause; for a.x = b.y with a listed here it is
                        // added, while if both sides come from sub-queries it is skipped.
                        if((leftQueryTable!= null && tableNodes.contains(leftQueryTable))
                            ||(rightQueryTable!= null && tableNodes.contains(rightQueryTable))) 
                            getQuotientSet().add(theLeftVar, theRightVar);                  
                    }
                }
            }

    }

    /**
     * Outer-join conditions only get their conjunction and variables registered; unlike term
     * conditions they create no evaluation variables and add nothing to the quotient set.
     */
    private final void parseCondition ( final OuterJoinNode anOuterJoin ) throws LeSelectException
    {
        Condition theCondition = anOuterJoin.getCondition (); 
        if ( theCondition != null )
        {
            if (conjunctions.containsKey(theCondition) == false)
            {
                PlanTreeImpl thePlanTree = getPlanTree();
                ConjunctionNAImpl theConjunction = new ConjunctionNAImpl ( anOuterJoin, theCondition , expressionTreeFactory, getPlanTree());
                conjunctions.put(theCondition, theConjunction) ;
                thePlanTree.addAll ( theConjunction.getVariables()) ;
            }
        }
    }

    private final void rewrite ()
    {
    }

    /**
     * Builds the subtree of one query term: it picks the top shape, finds the bottom of that pipe
     * chain, puts the WHERE filter under it, hangs the from-clause joins and scans below, then
     * adds evaluation, binding-parameter and DISTINCT nodes; the top node is returned.
     */
    private final PlanNodeImpl buildSubPlanFromTerm (AnalysedTerm aTerm, PlanNodeImpl aParent) throws LeSelectException
    {
    	boolean hasAggregates = selectClauseContainsAggregates(aTerm);
    	boolean hasAnalytics = selectClauseContainsAnalytics(aTerm);
    	// A term mixing aggregates and analytic functions is rejected before any node is made.
    	if(hasAggregates&&hasAnalytics) {
    		TraceLog.M("[OPT]  "
    			+" msg:A Term "
    			+" with both "
    			+" aggregates and analytics is not supported yet ");
    	    throw NewOptimizerExceptionHelper.internalError("A Term "
                +" with both "
                +" aggregates and analytics is not supported yet ");
    	    
    	}
    	boolean hasGroupBy = false;
    	if(aTerm.getGroupByAttributesCount()>0)
    		hasGroupBy = true;
    	boolean hasHavingClause = false;
    	Condition havingCondition = aTerm.getHavingClause();
    	if(havingCondition!=null)
    		hasHavingClause = true;
    	boolean isSimpleTerm = true;
    	// Example: SELECT a + 1 FROM t WHERE b = 2 has none of the four features, so it gets a
    	// lone projection node.
    	if(hasGroupBy||hasHavingClause||hasAggregates||hasAnalytics)
    		isSimpleTerm = false;
    	PlanNodeImpl theTopNode, lastNode;
    	
    	// Group-by takes precedence over plain aggregates; a HAVING clause with neither GROUP BY
    	// nor aggregates or analytics lands in the final partition-by branch.
    	if(isSimpleTerm) {
            ProjectionNodeImpl theProjectionNode = 
                makeProjectionNode (aTerm, aParent);
            theTopNode = theProjectionNode;
            lastNode = theTopNode;
    	}
    	else if (hasGroupBy) {
    		theTopNode = makeAndInsertGroupByAggregateNode(aTerm, aParent, hasHavingClause, hasAggregates);
    		// The shape builders return a projection with filter, evaluation and aggregate nodes
    		// chained below; the new subtree must be attached at the deepest of those, not at the
    		// projection.
    		lastNode = getLeafFromPipeNodeChain(theTopNode); 
    	}
    	else if(hasAggregates) {
    		theTopNode = makeAndInsertAggregateNode(aTerm, aParent, hasHavingClause, hasAggregates);
    		lastNode = getLeafFromPipeNodeChain(theTopNode);    		
    	}
    	else {    
    		theTopNode = makeAndInsertPartitionByNode(aTerm, aParent);
    		lastNode = getLeafFromPipeNodeChain(theTopNode);    		
    	}
    	
    	// Here only TABLE entries count as free tables; native queries, unlike in parsing, go with
    	// the other from-clause nodes and are built through buildSubPlan.
    	Vector theFreeTables = new Vector();
    	Vector theOtherFromNodes = new Vector();
    	int nbFCNodes = aTerm.getFromClauseTermsCount();
        for(int indexFCNodes = 0 ; indexFCNodes < nbFCNodes ; indexFCNodes++) 
        {
            QueryNode theFromNode = aTerm.getFromClauseNode(indexFCNodes);
            if(theFromNode.getType() == QueryNode.TABLE)
            {
                QueryTable theTable = (QueryTable)theFromNode;
                BindingPattern thePattern = getAccessRestriction (theTable);
                theFreeTables.addElement(new FreeTableAndPattern(theTable,thePattern));
            }
            else
                theOtherFromNodes.addElement(theFromNode);
        }    		
    	// With no WHERE condition the from-clause subtree hangs directly under the bottom of the
    	// shape chain.
    	PlanNodeImpl lastFilter = lastNode;
        Condition theCondition = aTerm.getCondition(); 
        if(TraceLog.S.wouldTrace()) {
        	TraceLog.S("GET CONDITION FROM:" +aTerm);        	
        }
        if (theCondition != null) {
        	if(TraceLog.S.wouldTrace()) {
        		TraceLog.S("CONDITION IS :" + (Conjunction) conjunctions.get(theCondition));    			
        	}
        	// The conjunction is fetched by the same Condition object that parseCondition used as
        	// key, and the node returned by makeAndInsertFilter becomes the parent of the
        	// from-clause subtree.
        	lastFilter = makeAndInsertFilter(aTerm, lastNode, 0, 
                    (Conjunction) conjunctions.get(theCondition));
        }
        else {
        	if(TraceLog.S.wouldTrace()) {
        		TraceLog.S("NO CONDITION");        		
        	}
        }
        PlanNodeImpl cpParent = lastFilter;
        // first we handle from clause elements.
        makeCartesianProducts(aTerm, theFreeTables, theOtherFromNodes,
                cpParent);
        if(TraceLog.S.wouldTrace()) {
        	TraceLog.S("AFTER SUBNODE:" + cpParent);
        	TraceLog.S("lastFiler:" + lastFilter);            
        }
        // now we evaluate all the expressions that need it
        // (i.e. all 'neither aggregates, analytics nor simple variable' expressions included in select clause)
        Vector theEvaluations = (Vector)evaluations.get(aTerm);
        // A term without condition and without computed expressions may have no list, and then no
        // evaluation nodes are added.
        if (theEvaluations != null) {
        	makeAndInsertEvaluations(lastFilter,theEvaluations);
        }
    	aTerm.getGroupByAttributesCount();

    	// now handle binding parameter if any
    	List inputParameters = aTerm.getBindingParameters();
    	// Parameter nodes come first under the top node; the binding-function node is inserted
    	// afterwards, also at child position 0 of the top node.
    	if(inputParameters!=null) {
            makeAndInsertBindingParameterUnder(theTopNode, getPlanTree().getAllBindingParameters(aTerm));
            Condition bindingFunctions = aTerm.getBindingFunctions();
            ConjunctionNAImpl theBindingConjunction = new ConjunctionNAImpl ( aTerm , 
                bindingFunctions , expressionTreeFactory, getPlanTree()) ;            
            BindingFunctionNode bindingFunction = new BindingFunctionNodeImpl(getPlanTree(), 
                    theBindingConjunction);
            theTopNode.insertNodeUnder(bindingFunction, 0);       
    	}
    	    	
		// DISTINCT is done by a group-by with no aggregates keyed on the projected variables; the
		// cast holds because every shape branch above returns a ProjectionNodeImpl.
		if(aTerm.hasDistinctClause()) {    		
    		Vector keys = new Vector();
    		ProjectionNodeImpl theTopProjNode = (ProjectionNodeImpl) theTopNode;
    		// Keys keep first-seen order without repeats: SELECT DISTINCT a, b, a yields keys a,
    		// b.
    		for(int i=0;i<theTopProjNode.countVariables();i++) {
				PlanVariable var = theTopProjNode.getVariable(i);
				if(keys.contains(var)==false)
					keys.add(var);
    		}
			GroupByAggregateNode theGroupbyNode = new GroupByAggregateNodeImpl(theTopProjNode, new Vector(), keys);
			theTopProjNode.insertNodeUnder(theGroupbyNode, 0);			
			return theTopProjNode;
    	}
    	
        if(TraceLog.S.wouldTrace()) {
        	TraceLog.S("TOP NODE IS :" + theTopNode);
        }
        return theTopNode;    	
    }
    
    /**
     * Returns true at the first select term that holds an analytic function; an empty select
     * clause gives false.
     */
    private boolean selectClauseContainsAnalytics(AnalysedTerm aTerm) 
    {
    	int	nbExpressions = aTerm.getSelectClauseTermsCount();
		for (int indexExpressions = 0; indexExpressions < nbExpressions; indexExpressions++) 
		{
			ProjectNode	theProjectNode = aTerm.getSelectClauseTerm(indexExpressions);
			if (theProjectNode.containsAnalyticFunctions()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as selectClauseContainsAnalytics but for aggregates.
	 */
	private boolean selectClauseContainsAggregates(AnalysedTerm aTerm) {
    	int	nbExpressions = aTerm.getSelectClauseTermsCount();
		for (int indexExpressions = 0; indexExpressions < nbExpressions; indexExpressions++) 
		{
			ProjectNode	theProjectNode = aTerm.getSelectClauseTerm(indexExpressions);
			if (theProjectNode.containsAggregates()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks down a chain of single-child nodes and returns the lowest one; a node with no
	 * children, or whose only child slot is null, is the leaf, and a node with two or more
	 * children throws.
	 */
	private PlanNodeImpl getLeafFromPipeNodeChain(PlanNodeImpl root) throws LeSelectException {
		PlanNode[] subNodes = root.getSubnodes();
		if (subNodes == null || subNodes.length == 0 ) 
			return root;
		if (subNodes.length > 1){
			TraceLog.M("[OPT]  "
					+ " msg:PF: getLeafFromPipeNodeChain: not a pipe node chain");
			throw NewOptimizerExceptionHelper.internalError("PF: getLeafFromPipeNodeChain: not a pipe node chain");
		}
		if(subNodes[0]==null)
			return root;
		return getLeafFromPipeNodeChain((PlanNodeImpl) subNodes[0]);
	}

	/**
	 * Builds projection, then an optional HAVING filter, then evaluation nodes, then the group-by
	 * aggregate node, and returns the projection; select expressions are split between values
	 * projected above the group-by and aggregate variables computed by it.
	 */
	private PlanNodeImpl makeAndInsertGroupByAggregateNode(AnalysedTerm aTerm, PlanNodeImpl aParent, 
			boolean hasHavingClause,
			boolean hasAggregates) throws LeSelectException {

        // SELECT Expresions
		//
		// 3 types of expressions: simple, pure agg, and agg;
		// all pure agg's and agg's goes to the aggVariables list
		// all agg's and simple goes to the list of projection variables
		//
		// AggregateVariables
		// <================================>
		//
		//   group by variable  agg var  simple var
		
		
		// First regroup all types of expressions included in select clause
		// Then prepare variables for having clause and add them to aggVariables list
		// Add aggregates and evaluations 'just below the project node
        Vector projExpressions = computeProjectionExpressions(aTerm);

        // Index i of projVariables matches select term i, since exactly one entry is added per
        // expression in order.
        Vector projVariables = new Vector();
        Vector topEvaluationVariables = new Vector(); 
        Vector aggVariables = new Vector();
        Vector groupByVariables;
        int nbGroupByVars = aTerm.getGroupByAttributesCount();
        groupByVariables = new Vector(nbGroupByVars );
        // Each GROUP BY column gets a fresh plan variable from its source node and column index;
        // contains checks below compare aggregate variables against these.
        for(int i=0;i<nbGroupByVars;i++){
			Variable vr = aTerm.getGroupByVariable(i);
	        PlanVariable var = createVariable(vr.getFromEntity(), vr.getIndexInFromEntity() ,expressionTreeFactory, getPlanTree());
			groupByVariables.addElement(var);
        }
        
        Iterator it = projExpressions.iterator();
        while(it.hasNext())
        {
            Expression theExpression = (Expression)it.next();
            // Example: with GROUP BY a, SELECT a, a * 2 projects a directly and evaluates a * 2
            // above the group-by.
            if(!theExpression.appliesOnAggregateVariables()) //not aggregate, may be simple variable
            {
            	if(theExpression.isSimpleVariable()==false)
            	{
            		PlanEvalVariable evalVar = new PlanEvalVariableImpl(aTerm, theExpression, getPlanTree());
                    // The evaluation node is created only once per distinct variable, but the
                    // variable is projected every time it occurs.
                    if(topEvaluationVariables.contains(evalVar) == false)
                    	topEvaluationVariables.addElement(evalVar);
                    projVariables.addElement(evalVar);
            	}
            	else { // a simple group by variable or simple evaluation
            		List variables = theExpression.getVariables();
            		projVariables.add(variables.get(0));
            	}
            }
            else
            {
            	// The variables of an aggregate expression can mix aggregate variables with
            	// group-by columns, as in sum(x) + a.
            	List variables = theExpression.getVariables();   // contains both agg var and group by attributes
                Iterator itVar = variables.iterator();
                while(itVar.hasNext())
                {
                    PlanVariable aggVar = (PlanVariable)itVar.next();
                    // Non-aggregate variables inside an aggregate expression are not computed by
                    // the aggregate node, so they are skipped.
                    if(!(aggVar instanceof PlanAggregatVariable))
                    	continue;
                    // Aggregate variables that are also group-by keys are left out; the others are
                    // collected, and their computed inputs are registered so they are evaluated
                    // below the aggregation.
                    if(!groupByVariables.contains(aggVar)) {
                    	aggVariables.addElement((PlanAggregatVariable)aggVar);
                    	addEvaluation ( (PlanAggregatVariable)aggVar , aTerm);
                    }
                }
            	// Example: sum(x) + 1 becomes an evaluation variable over the aggregate result,
            	// while a bare sum(x) is projected directly.
            	if(theExpression.isSimpleVariable()==false)
            	{
            		PlanEvalVariable evalVar = new PlanEvalVariableImpl(aTerm, theExpression, getPlanTree());
                    if(topEvaluationVariables.contains(evalVar) == false)
                     	topEvaluationVariables.addElement(evalVar);
                    projVariables.addElement(evalVar);
            	}
            	else { // a simple group by variable or simple evaluation
            		variables = theExpression.getVariables();
            		projVariables.add(variables.get(0));
            	}                    
            }
        }
        
        // prepare variables for having clause
        Conjunction havingConjunction = null;
        if (hasHavingClause) {
        	// May append to aggVariables aggregates that appear only in HAVING, so it must run
        	// before the group-by node is created from that list.
        	havingConjunction = prepareHavingClause(aTerm, groupByVariables, aggVariables);
        }
        PlanTreeImpl thePlanTree = getPlanTree();

        // Now create  nodes
        ProjectionNodeImpl projectRoot = new ProjectionNodeImpl ( thePlanTree , aParent , projVariables);
        // Tracks the lowest node built so far; the optional filter and then the group-by node are
        // linked below it in that order.
        PipeNodeImpl lastNodeBeforeAgg = projectRoot;
        // create having clause filter
        if (hasHavingClause){
        	FilterNodeImpl filter = new FilterNodeImpl(thePlanTree, false, lastNodeBeforeAgg, havingConjunction);
        	lastNodeBeforeAgg.setSubnode(filter);
        	lastNodeBeforeAgg = filter;
        }
        //create group by aggregate node
		GroupByAggregateNodeImpl groupByAggregate = new GroupByAggregateNodeImpl(thePlanTree, lastNodeBeforeAgg, aggVariables, groupByVariables);
    	lastNodeBeforeAgg.setSubnode(groupByAggregate);
    	// Evaluation nodes go under the having filter or the projection, so expressions over
    	// aggregate results are computed after grouping.
    	if (topEvaluationVariables.size()>0) {
    		makeAndInsertEvaluationsUnder(lastNodeBeforeAgg, topEvaluationVariables);
    	}
        return projectRoot;
	}

	/**
	 * Turns the HAVING condition into a conjunction and appends each aggregate variable it uses
	 * that is neither already collected nor a group-by key, registering that aggregate's computed
	 * input; returns null when there is no HAVING clause. The passed aggVariables vector is
	 * changed in place.
	 */
	Conjunction prepareHavingClause(AnalysedTerm aTerm, Vector groupByVariables, Vector aggVariables) 
			throws LeSelectException {
        Conjunction theHavingConjunction = null;
        Condition havingCondition = aTerm.getHavingClause();
        if(havingCondition == null)
            return null;
        theHavingConjunction = new ConjunctionNAImpl ( aTerm , havingCondition , expressionTreeFactory, getPlanTree());
        List havingVariables = theHavingConjunction.getVariables();
        Iterator it = havingVariables.iterator();
        while(it.hasNext())
        {
            PlanVariable var = (PlanVariable)it.next();
            if(!(var instanceof PlanAggregatVariable))
            	continue;
            PlanAggregatVariable aggVar = (PlanAggregatVariable)var;
            if(!aggVariables.contains(aggVar) && !groupByVariables.contains(aggVar)) {
            	aggVariables.addElement(aggVar);
            	addEvaluation(aggVar, aTerm);
            }
        }
        return theHavingConjunction;
	}

	/**
	 * Aggregation without GROUP BY: builds projection, optional HAVING filter, evaluation nodes
	 * and a plain aggregate node, and returns the projection. Select expressions must be
	 * aggregates or variable-free constants.
	 */
	private PlanNodeImpl makeAndInsertAggregateNode(AnalysedTerm aTerm, PlanNodeImpl aParent, 
			boolean hasHavingClause,
			boolean hasAggregates) throws LeSelectException {

        // SELECT Expresions
		//
		// 3 types of expressions: simple, pure agg, and agg;
		// all pure agg's and agg's goes to the aggVariables list
		// all agg's and simple goes to the list of projection variables
		//
		// AggregateVariables
		// <================================>
		//
		//      agg var  simple var
		
		
		// First regroup all types of expressions included in select clause
		// Then prepare variables for having clause and add them to aggVariables list
		// Add aggregates and evaluations 'just below the project node
        Vector projExpressions = computeProjectionExpressions(aTerm);

        Vector projVariables = new Vector();
        Vector topEvaluationVariables = new Vector(); 
        Vector aggVariables = new Vector();
        
        Iterator it = projExpressions.iterator();
        while(it.hasNext())
        {
            Expression theExpression = (Expression)it.next();
            // Every variable of an aggregate expression is cast to an aggregate variable and
            // collected, with its computed input registered for evaluation below the aggregate.
            if(theExpression.appliesOnAggregateVariables()) //aggregate
            {
                List variables = theExpression.getVariables();
                Iterator itVar = variables.iterator();
                while(itVar.hasNext())
                {
                    PlanAggregatVariable aggVar = (PlanAggregatVariable)itVar.next();
                    if(TraceLog.S.wouldTrace()) {
                    	TraceLog.S("Create Aggregat variable: " + aggVar.toString());
                    }
                    aggVariables.addElement(aggVar);
                    addEvaluation ( aggVar , aTerm);
                }
            	if(theExpression.isSimpleVariable()==false)
            	{
            		PlanEvalVariable evalVar = new PlanEvalVariableImpl(aTerm, theExpression, getPlanTree());
                    if(topEvaluationVariables.contains(evalVar) == false)
                    	topEvaluationVariables.addElement(evalVar);
                    projVariables.addElement(evalVar);
            	}
            	else { // a simple aggregate variable
            		variables = theExpression.getVariables();
            		projVariables.add(variables.get(0));
            	}  
            }
            else
            {
            	List variables;
            	variables = theExpression.getVariables(); //should be only constants, so variables must be empty
            	// Example: SELECT count(*), 1 passes, while SELECT count(*), a has a variable
            	// outside any aggregate and throws.
            	if(variables.size()>0) {
	  		        TraceLog.M("[OPT]  "
	  	    		    			+ " msg:An aggregate "
	  	    		    			+ " without group by should contain only aggregate or constant ");
	  	    		    	    throw NewOptimizerExceptionHelper.internalError("An aggregate "
	  	    		                +" without group by should contain only aggregate or constant ");      		
	    		}	
            	// A constant select term is still projected through an evaluation variable
            	// computed above the aggregate.
            	PlanEvalVariable evalVar = new PlanEvalVariableImpl(aTerm, theExpression, getPlanTree());
                if(topEvaluationVariables.contains(evalVar) == false)
                	topEvaluationVariables.addElement(evalVar);
                projVariables.addElement(evalVar);
            }
        }
        // prepare variables for having clause
        Conjunction havingConjunction = null;
        if (hasHavingClause) {
        	// With an empty group-by list, any HAVING aggregate not already collected is added.
        	havingConjunction = prepareHavingClause(aTerm, new Vector(), aggVariables);
        }
        PlanTreeImpl thePlanTree = getPlanTree();
        // Now create  nodes
        ProjectionNodeImpl projectRoot = new ProjectionNodeImpl ( thePlanTree , aParent , projVariables);
        PipeNodeImpl lastNodeBeforeAgg = projectRoot;
        // create having clause filter
        if (hasHavingClause){
        	FilterNodeImpl filter = new FilterNodeImpl(thePlanTree, false, lastNodeBeforeAgg, havingConjunction);
        	lastNodeBeforeAgg.setSubnode(filter);
        	lastNodeBeforeAgg = filter;
        }
        //create  aggregate node
		AggregateNodeImpl aggregate = new AggregateNodeImpl(thePlanTree, lastNodeBeforeAgg, aggVariables);
    	lastNodeBeforeAgg.setSubnode(aggregate);
    	if (topEvaluationVariables.size()>0) {
    		makeAndInsertEvaluationsUnder(lastNodeBeforeAgg, topEvaluationVariables);
    	}
        return projectRoot;
	}

	/**
	 * Analytic case: builds a projection, evaluation nodes and an analytic partition node created
	 * by the plan tree, and returns the projection. Every non-simple expression gets its own
	 * evaluation variable, with no duplicate check.
	 */
	private PlanNodeImpl makeAndInsertPartitionByNode(AnalysedTerm aTerm, PlanNodeImpl aParent) throws LeSelectException {

        //		AnalyticVariables
		// <================================>
		//
		//      ana var  simple var
		
		
		// First regroup all types of expressions included in select clause
		// Add analytics and evaluations just below the project node
        Vector projExpressions = computeProjectionExpressions(aTerm);

        Vector projVariables = new Vector();
        Vector topEvaluationVariables = new Vector(); 
        Vector anaVariables = new Vector();
        
        Iterator it = projExpressions.iterator();
        while(it.hasNext())
        {
            Expression theExpression = (Expression)it.next();
            // Each variable of an analytic expression is cast to an analytic variable and
            // collected, and its internally computed arguments are registered for evaluation.
            if(theExpression.appliesOnAnalyticVariables()) //expression on analytic variable(s)
            {
                List variables = theExpression.getVariables();
                Iterator itVar = variables.iterator();
                while(itVar.hasNext())
                {
                    PlanAnalyticVariable anaVar = (PlanAnalyticVariable)itVar.next();
                    if(TraceLog.S.wouldTrace()) {
                    	TraceLog.S("Create anaVar variable: " + anaVar.toString());
                    }
                    anaVariables.addElement(anaVar);
                    addEvaluation ( anaVar , aTerm);
                }
            	if(theExpression.isSimpleVariable()==false)
            	{
            		PlanEvalVariable evalVar = new PlanEvalVariableImpl(aTerm, theExpression, getPlanTree());
                    topEvaluationVariables.addElement(evalVar);
                    projVariables.addElement(evalVar);
            	}
            	else { // a simple analytic variable or simple evaluation
            		variables = theExpression.getVariables();
            		projVariables.add(variables.get(0));
            	}  
            }
            // then expression which is not on analytic variables. needs evaluation at the top
            else {
            	if(theExpression.isSimpleVariable()==false)
            	{
            		PlanEvalVariable evalVar = new PlanEvalVariableImpl(aTerm, theExpression, getPlanTree());
                    List variables = theExpression.getVariables();
                    variables.iterator();
                    if(TraceLog.S.wouldTrace()) {
                    	TraceLog.S(theExpression + " IS NOT SIMPLE");                    
                    }
                    topEvaluationVariables.addElement(evalVar);
                    projVariables.addElement(evalVar);
            	}
            	else { // a simple variable
            		List variables = theExpression.getVariables();
            		projVariables.add(variables.get(0));
            	}                  

            }
        }
        PlanTreeImpl thePlanTree = getPlanTree();

        // Now create  nodes
        ProjectionNodeImpl projectRoot = new ProjectionNodeImpl ( thePlanTree , aParent , projVariables);
        PipeNodeImpl lastNodeBeforeAna = projectRoot;
        // The partition node is built from the analytic variables in select order and linked under
        // the projection.
        AnalyticPartitionByNode analyticNode = 
        	thePlanTree.createAnalyticPartitionNode ( (PlanAnalyticVariable[])anaVariables.toArray(new PlanAnalyticVariable[anaVariables.size()]));
		lastNodeBeforeAna.setSubnode(analyticNode);
    	if (topEvaluationVariables.size()>0) {
    		makeAndInsertEvaluationsUnder(lastNodeBeforeAna, topEvaluationVariables);
    	}
        return projectRoot;
	}

    /**
     * Produces one Expression per select term, in select order, so index i of the result matches
     * select term i. A term holding aggregates becomes an aggregate expression even if it also
     * holds analytics; the other terms become analytic or plain expressions.
     */
    private final Vector computeProjectionExpressions(AnalysedTerm aTerm) throws LeSelectException 
    {
        Vector expressionList = new Vector();
        int	nbExpressions = aTerm.getSelectClauseTermsCount();
        Vector aggExpressions = new Vector();
        Vector anaExpressions = new Vector();
        Vector simpleExpressions = new Vector();
		getPlanTree(); 

        for (int indexExpressions = 0; indexExpressions < nbExpressions; indexExpressions++) 
        {
            ProjectNode	theProjectNode = aTerm.getSelectClauseTerm(indexExpressions);
            if (theProjectNode.containsAggregates()) 
            {
                if(TraceLog.S.wouldTrace()) {
                	TraceLog.S("THE PROJECT NODE  CONTAINS AGGREGATS");
                }
                // Building the aggregate expression also creates its aggregate plan variable in
                // the plan tree.
                ExpressionAggImpl theExpression = new ExpressionAggImpl ( aTerm , theProjectNode.getExpression( ) , expressionTreeFactory, getPlanTree()); //creates corresponding plan var in plan tree
                expressionList.addElement(theExpression);
                aggExpressions.addElement(theExpression);
            }
            else if (theProjectNode.containsAnalyticFunctions()) 
            {
                if(TraceLog.S.wouldTrace()) {
                	TraceLog.S("THE PROJECT NODE  CONTAINS Analytics");
                }
                // Building the analytic expression likewise creates its analytic plan variable in
                // the plan tree.
                ExpressionAnaImpl theExpression = new ExpressionAnaImpl ( aTerm , getPlanTree(), theProjectNode.getExpression( ) , expressionTreeFactory ); //creates corresponding plan var in plan tree
                expressionList.addElement(theExpression);
                anaExpressions.addElement(theExpression);
            }
            else
            {
                if(TraceLog.S.wouldTrace()) {
                	TraceLog.S("THE PROJECT NODE  IS SIMPLE" + theProjectNode);
                }
                Expression theExpression = new ExpressionNAImpl ( theProjectNode.getExpression( ) , theProjectNode.getVariables( ) , expressionTreeFactory, getPlanTree() ) ;
                simpleExpressions.addElement(theExpression);
                expressionList.addElement(theExpression);
            }
        }
        return expressionList ;
    }

    /**
     * Registers an aggregate's input for evaluation only when that input is itself computed, as in
     * sum(a * b), so a * b is evaluated before aggregation; sum(a) adds nothing.
     */
    private void addEvaluation(PlanAggregatVariable theVariable, AnalysedTerm aTerm) {
    	PlanVariable var = theVariable.getInputVariable();
    	if(theVariable.hasEvalInputVar() && var instanceof PlanEvalVariable)
    	{
    		addEvalVariable((PlanEvalVariable)var, aTerm);
    	}
    }
    
    /**
     * Checks each argument of an analytic variable and registers those it flags as internal
     * evaluations.
     */
    private void addEvaluation(PlanAnalyticVariable theVariable, AnalysedTerm aTerm) {
    	List vars = theVariable.getVariables();
    	for(int i=0;i<vars.size();i++) {
        	PlanVariable var = (PlanVariable)vars.get(i);
        	if(theVariable.isInternalEval(i) && var instanceof PlanEvalVariable)
        	{
        		addEvalVariable((PlanEvalVariable)var, aTerm);
        	}
    	}
    }
    
    /**
     * Adds an evaluation variable to its term's list, creating the list the first time; a variable
     * already listed is not added again, but its expression's input variables are always added to
     * the plan tree.
     */
    private void addEvalVariable(PlanEvalVariable theVariable, AnalysedTerm aTerm)
    {
        Vector theEvalVars = (Vector)evaluations.get(aTerm);
        if(theEvalVars == null) {
            theEvalVars = new Vector();
            evaluations.put(aTerm, theEvalVars);
        }
        if(theEvalVars.contains(theVariable) == false)
        	theEvalVars.add(theVariable);
        Expression theExpression = theVariable.getExpression();
        PlanTreeImpl thePlanTree = getPlanTree();
        thePlanTree.addAll(theExpression.getVariables());
    }
    
    /**
     * Projection for a simple term: bare columns are projected as they are, and each computed
     * select term becomes an evaluation variable queued in the term's evaluation list without
     * repeats. Example: SELECT a, a + b projects a and an evaluation variable for a + b.
     */
    private final ProjectionNodeImpl makeProjectionNode (AnalysedTerm aTerm, 
                PlanNodeImpl aParent) throws LeSelectException
    {
        int nbExpressions = aTerm.getSelectClauseTermsCount();
        Vector resultVariables = new Vector();
        PlanTreeImpl thePlanTree = getPlanTree();
        for(int indexExpressions = 0 ; indexExpressions < nbExpressions ; indexExpressions++)
        {
            ProjectNode theProjectNode = aTerm.getSelectClauseTerm (indexExpressions);
            Expression theExpression = new ExpressionNAImpl ( theProjectNode.getExpression() , 
                        theProjectNode.getVariables () , expressionTreeFactory, getPlanTree() ) ;
            PlanVariable theVariable;
            if (theProjectNode.isSimpleVariable())
                theVariable = theExpression.getVariable (0);
            else
            {
                theVariable = new PlanEvalVariableImpl ( aTerm , theExpression, getPlanTree()) ;
                Vector theEvalVars = (Vector)evaluations.get(aTerm);
                if(theEvalVars == null)
                {
                    theEvalVars = new Vector();
                    evaluations.put(aTerm, theEvalVars);
                }
                if(theEvalVars.contains(theVariable) == false)
                	theEvalVars.add(theVariable);
                             
	       	thePlanTree.addAll(theExpression.getVariables());
            }      
            resultVariables.addElement(theVariable);
        }
        return new ProjectionNodeImpl(thePlanTree , aParent , resultVariables);
    }
    
    /**
     * This method is used to build sub nodes corresponding to from clause elements.
     * It creates subnodes and cartesian products.
     * All elements that were registered as Free accesses are collected in theFreeTables.
     * All other elements of the from clause (union, outerjoin, subquery...) are collected
     * in theOtherNodes.
     * 
     * @param theFreeTables
     * @param theOtherNodes
     * @param aParent The parent node under which subnodes are created.
     */   
    private final void makeCartesianProducts (AnalysedTerm aTerm, Vector theFreeTables, Vector theOtherNodes, 
                PlanNodeImpl aParent) throws LeSelectException
    {
        // Moves down the chain as joins are added, so each new element attaches as the left child
        // of the previous join.
        PlanNodeImpl lastParent = aParent;

        Enumeration thePairs = theFreeTables.elements();
        Enumeration theONodes = theOtherNodes.elements();

        while (thePairs.hasMoreElements())
        {
        	FreeTableAndPattern thePair = (FreeTableAndPattern)thePairs.nextElement();
            QueryTable theTable = thePair.getTable();       
            BindingPattern theBP = thePair.getPattern();
            // Every element except the last one overall gets a join with an empty conjunction,
            // which makes it a cross product. With tables t1, t2 and one sub-query q the result is
            // aParent, then join(t1), then join(t2), then plan(q) as the final left child; a
            // single element hangs directly under aParent, and none adds nothing.
            if (thePairs.hasMoreElements() || theONodes.hasMoreElements())
            {
                NLJoinNodeImpl theCPNode = new NLJoinNodeImpl (lastParent, new ConjunctionNAImpl(expressionTreeFactory));
                lastParent.setLeftSubnode( theCPNode ) ;
                ScanAccessNodeImpl theScanNode = new ScanAccessNodeImpl (theCPNode , theTable, getPlanTree().getQueryContext(), theBP) ;
                theCPNode.setRightSubnode (theScanNode) ;
                lastParent = theCPNode ;
            }
            else
            {
                ScanAccessNodeImpl theScanNode = new ScanAccessNodeImpl ( lastParent , theTable, getPlanTree().getQueryContext(), theBP) ;
                lastParent.setLeftSubnode( theScanNode ) ;                
            }
        }

        while (theONodes.hasMoreElements())
        {
            QueryNode theNode = (QueryNode)theONodes.nextElement();
            // Remaining non-table nodes continue the same left-deep chain; each is built by
            // buildSubPlan with its join or the last parent as parent.
            if (theONodes.hasMoreElements() )
            {
                NLJoinNodeImpl theCPNode = new NLJoinNodeImpl (lastParent, new ConjunctionNAImpl(expressionTreeFactory));
                lastParent.setLeftSubnode( theCPNode ) ;
                PlanNodeImpl theSubtree = buildSubPlan (theNode, theCPNode) ;
                theCPNode.setRightSubnode ( theSubtree ) ;
                lastParent = theCPNode ;
            }
            else
            {
                PlanNodeImpl theSubtree = buildSubPlan (theNode, lastParent);
                lastParent.setLeftSubnode( theSubtree ) ;
            }
        }
    }
    

    /**
     * Builds a union node for UNION ALL or UNION DISTINCT, then one subplan per term with the
     * union as parent, set as children in term order; other set kinds throw. With no parent the
     * node is made against the plan tree, as for the root.
     */
    private final PlanNodeImpl buildSubPlanFromSet (SetOperationNode aSetOperationNode,
            PlanNodeImpl aParent) throws LeSelectException
    {
        SetNodeImpl theResult ;
        switch (aSetOperationNode.getOperationType())
        {
        case SetOperationNode.UNION_ALL : // union
            theResult = (aParent != null)?new UnionNodeImpl(aParent) :
                                           new UnionNodeImpl(getPlanTree());
            break;
        case SetOperationNode.UNION_DISTINCT : // union distinct
            theResult = (aParent != null)?new UnionDistinctNodeImpl (aParent):
                                          new UnionDistinctNodeImpl (getPlanTree());
            break;
        default :
        	TraceLog.M("[OPT]  "
        			+ " msg:minus, intersect   are not  supported yet");
            throw NewOptimizerExceptionHelper.internalError("minus, intersect   are not  supported yet");
        }

        int nbSetTerms = aSetOperationNode.getTermsCount();
        PlanNodeImpl[] theSubnodes = new PlanNodeImpl[nbSetTerms];
        for (int indexSubnodes = 0 ; indexSubnodes < nbSetTerms ; indexSubnodes++)
            theSubnodes[indexSubnodes] = buildSubPlan(aSetOperationNode.getTerm(indexSubnodes), 
                        theResult);
        theResult.setSubnodes (theSubnodes);
        return theResult;
    }

    /**
     * Builds a projection over the outer join's project-variable list with an outer-join node
     * below it whose left and right operands are built recursively, each with the join node as
     * parent.
     */
    private final PlanNodeImpl buildSubPlanFromOuterJoin (OuterJoinNode anOuterJoinNode, 
                PlanNodeImpl aParent) throws LeSelectException
    {
    	if(TraceLog.S.wouldTrace()) {
    		TraceLog.S("The outerjoin node from analyser is:\n"+anOuterJoinNode);
    	}
        // the analyser's outer join type codes are passed on unchanged
        int theOJType;
        // Maps each analyser outer-join kind to the plan node's LEFT, RIGHT or FULL constant; any
        // other kind throws.
        switch (anOuterJoinNode.getOuterJoinType())
        {
        case OuterJoinNode.LEFT_OUTER_JOIN :
            theOJType = CommonOJoinNode.LEFT;
            break;
        case OuterJoinNode.RIGHT_OUTER_JOIN :
            theOJType = CommonOJoinNode.RIGHT;
            break;
        case OuterJoinNode.FULL_OUTER_JOIN :
            theOJType = CommonOJoinNode.FULL;
            break;
        default :
        	TraceLog.M("[OPT]  "
        			+ " msg:OuterJoinNode's type is unknown.");
            throw NewOptimizerExceptionHelper.internalError("OuterJoinNode's type is unknown.");
        }
        Condition theCondition = anOuterJoinNode.getCondition();
        Conjunction theConjunction;
        // The conjunction comes from the one parseCondition stored for this ON condition; without
        // a condition an empty conjunction is used.
        if (theCondition != null) {
            theConjunction = (Conjunction)conjunctions.get(theCondition);
        }
        else {
            theConjunction = new ConjunctionNAImpl (expressionTreeFactory);
        }
        
        VariableNodeList theVariables = anOuterJoinNode.getProjectVariablesList();
        Vector theProjection = new Vector();
        int nbVars = theVariables.getVariablesCount();
        // Each projected column is mapped back to a plan variable through its source node and
        // column index.
        for(int indexVars = 0 ; indexVars < nbVars ; indexVars++) {
            Variable theVar = theVariables.getVariable(indexVars);
            theProjection.add (createVariable ( theVar.getFromEntity() , 
                    theVar.getIndexInFromEntity() , 
                    expressionTreeFactory, getPlanTree() ) ) ; 
        }
        // The outer join sits under a projection of its own project-variable list, and this
        // returns the projection.
        ProjectionNodeImpl theProjectionNode = new ProjectionNodeImpl( getPlanTree() , aParent, theProjection );
        OJoinNodeImpl theResult = new OJoinNodeImpl(theProjectionNode,
        		theConjunction, theOJType);

        PlanNode leftSubnode = buildSubPlan (anOuterJoinNode.getLeftOperations(), theResult) ;
        PlanNode rightSubnode = buildSubPlan (anOuterJoinNode.getRightOperations(), theResult) ;
        theResult.setLeftSubnode(leftSubnode);
        theResult.setRightSubnode(rightSubnode);
        theProjectionNode.setSubnode(theResult);

        return theProjectionNode ;
    
    }
    
	/**
	 * True as soon as one column has an input status other than NONE; a source with no columns
	 * gives false.
	 */
	private boolean hasRestrictedAccess(CommonMetaData metadata) {
		for(int i = 0; i < metadata.getColumnCount(); i ++) {
			if(metadata.getColumnInputStatus(i) != InputStatus.NONE) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Central recursive builder: it dispatches on node type to the matching builder. When the
     * node's metadata names a target table and some column is input-restricted, an
     * access-restriction node holding the bound columns' variables and names is placed above the
     * built subtree and returned in its place.
     */
    private final PlanNodeImpl buildSubPlan ( QueryNode aQueryNode, 
                PlanNodeImpl aParent)
        throws LeSelectException
    {
    	PlanNodeImpl theParent = aParent;
    	TargetTableAccessRestrictionNodeImpl targetTableNode = null;
    	// Only bound columns are collected, using the parent's plan tree when there is a parent
    	// and this factory's otherwise.
    	if(aQueryNode.getMetaData().getTargetTable()!=null&&hasRestrictedAccess(aQueryNode.getMetaData())){
    		List<PlanVariable> restrictedVars = new ArrayList<PlanVariable>();
    		List<String> restrictedVarNames = new ArrayList<String>();
    		for (int anIndex = 0; anIndex < aQueryNode.getMetaData().getColumnCount(); anIndex++){
    			if(aQueryNode.getMetaData().isBound(anIndex)) {
	                PlanVariable var = createVariable(aQueryNode, anIndex, 
	                                                     expressionTreeFactory, theParent != null ? theParent.getPlanTree() : getPlanTree() ) ;
	                restrictedVars.add(var);
	                restrictedVarNames.add(aQueryNode.getMetaData().getColumnName(anIndex));
    			}
    		}
    		if(theParent!=null)
    			targetTableNode = new TargetTableAccessRestrictionNodeImpl(theParent, 
    				aQueryNode.getMetaData().getTargetTable(), restrictedVars, restrictedVarNames);
    		else
    			targetTableNode = new TargetTableAccessRestrictionNodeImpl(getPlanTree(), 
    	    			aQueryNode.getMetaData().getTargetTable(), restrictedVars, restrictedVarNames);
    			
        	// The restriction node becomes the parent handed to the type-specific builder, so the
        	// subtree hangs under it.
        	theParent = targetTableNode;
    	}
        PlanNodeImpl theResult;
        
        switch(aQueryNode.getType())
        {
        case QueryNode.QUERY : // analysed term
            theResult = buildSubPlanFromTerm ((AnalysedTerm)aQueryNode, theParent) ;
            break ;
        case QueryNode.OUTERJOIN : // outer join
            theResult = buildSubPlanFromOuterJoin ((OuterJoinNode)aQueryNode, theParent) ;
            break ;
        case QueryNode.SET : // set operation
            theResult = buildSubPlanFromSet((SetOperationNode)aQueryNode, theParent) ;
            break;
        case QueryNode.TABLE : // table
        {
            // A table becomes a scan using the first restricted-access pattern of its metadata, or
            // no pattern when it has none; without a parent the scan is made against the plan
            // tree.
            QueryTable theTable = (QueryTable)aQueryNode;
            if(theParent == null)
                theResult = new ScanAccessNodeImpl (getPlanTree(), theTable, getPlanTree().getQueryContext(), getRestrictionAccess(aQueryNode)) ;
            else
                theResult = new ScanAccessNodeImpl (theParent , theTable, getPlanTree().getQueryContext(), getRestrictionAccess(aQueryNode)) ;
            break;
        }
        case QueryNode.NATIVE_QUERY : // native table
        {
            theResult = new NativeQueryAccessNodeImpl(theParent , (NativeQuery)aQueryNode, 
            		getPlanTree().getQueryContext(), getRestrictionAccess(aQueryNode));
            break;
        }
        // Views and unknown node types end here with an internal error.
        default :
        	TraceLog.M("[OPT]  "
        			+ " msg:QueryNode's type  is unknown.");
            throw NewOptimizerExceptionHelper.internalError("QueryNode's type  is unknown.");
        }
        if (targetTableNode!=null) {
            targetTableNode.setSubnode(theResult);
            return targetTableNode;
        }
        else
        	return theResult;
    }

    /**
     * Maps a column index of any operation node to a plan variable by following the node's
     * structure down to its sources: table columns become table variables, term columns depend on
     * the select term's form, set columns combine the same index from each branch, and outer-join
     * columns follow the project-variable list. Views and unknown types throw.
     */
    static final PlanVariable createVariable ( QueryNode aQueryNode , int anIndex, 
            ExpressionTreeFactory anETF, PlanTree planTree) throws LeSelectException
    {
        PlanVariable theResult ;
        switch(aQueryNode.getType())
        {
            case QueryNode.VIEW : // view
            	TraceLog.M("[OPT] VIEW "
            			+ " msg:PF: QueryNode is a VIEW which is not supported by the optimizer, please rewrite the query before calling it.");
            	throw NewOptimizerExceptionHelper.internalError("PF: QueryNode is a VIEW which is not supported by the optimizer, please rewrite the query before calling it.");
            case QueryNode.TABLE : // table
            case QueryNode.NATIVE_QUERY : // native table
                theResult = new PlanTableVariableImpl((QueryTable)aQueryNode, anIndex, planTree) ; 
                break ;
            case QueryNode.QUERY : // analysed term
            {
                AnalysedTerm theTerm = (AnalysedTerm)aQueryNode;
                ProjectNode theProjection = theTerm.getSelectClauseTerm(anIndex);
                VariableNodeList theVariables = theProjection.getVariables ();
                // A simple select term that is really a lone aggregate or analytic, such as
                // min(distinct toto), takes the variable created by its expression.
                if (theProjection.isSimpleVariable())
                {
					if (theProjection.containsAggregates()||theProjection.containsAnalyticFunctions()) { // case is select min(distinct toto), toto
						Expression theExpression ;
						if(theProjection.containsAggregates()) {
							theExpression = new ExpressionAggImpl (theTerm , theProjection.getExpression() ,anETF , planTree ) ;
							theResult = theExpression.getVariable(0);						
						}
						else {
							// The plan tree is passed here, as in the non-simple analytic case
							// below.
							theExpression = new ExpressionAnaImpl (theTerm , planTree , theProjection.getExpression() ,anETF) ;
							theResult = theExpression.getVariable(0);
						}
					}
					else { // simple variable
						Variable theVar = theVariables.getVariable(0);
						// Entity parameters resolve to the plan tree's binding parameter for this
						// term, column index and name; other plain columns recurse to their source
						// node.
						if (theVar.isEntityParameter()) {
							theResult = planTree.getBindingParameter(theTerm, theVar.getIndexInFromEntity(), theVar.getColumnName());
						}
						else
							theResult = createVariable ( theVar.getFromEntity(), theVar.getIndexInFromEntity(),anETF, planTree);
					}
                }
                else {
					// A computed select term becomes an evaluation variable over an aggregate,
					// analytic or plain expression, as in min(toto) + 1.
					if (theProjection.containsAggregates()||theProjection.containsAnalyticFunctions()) { // case is select min(toto) + 1
						Expression theExpression ;
						if(theProjection.containsAggregates()) {
							theExpression = new ExpressionAggImpl (theTerm , theProjection.getExpression() ,anETF, planTree ) ;
							theResult = new PlanEvalVariableImpl ( theTerm , theExpression , planTree) ;						
						}
						else {
							theExpression = new ExpressionAnaImpl (theTerm , planTree , theProjection.getExpression() ,anETF) ;
							theResult = new PlanEvalVariableImpl ( theTerm , theExpression, planTree) ;
						}
					}
					else					
                    theResult = new PlanEvalVariableImpl ( theTerm , 
                               new ExpressionNAImpl ( theProjection.getExpression() , theVariables, anETF, planTree ) ,
                                planTree) ;
                }
                break ;
            }
            case QueryNode.SET : // set operation
            {
                SetOperationNode theSetOperation = (SetOperationNode)aQueryNode;
                int nbVars = theSetOperation.getTermsCount();
                // Example: column 0 of a union of q1 and q2 becomes a set variable over column 0
                // of q1 and column 0 of q2; terms are assumed to have matching columns.
                PlanVariable[] theVariables = new PlanVariable[nbVars];
                for (int indexVars = 0 ; indexVars < nbVars ; indexVars++) 
                    theVariables[indexVars] = createVariable (theSetOperation.getTerm(indexVars),
                        anIndex, anETF, planTree ) ;
                theResult = new PlanSetVariableImpl (theVariables, planTree) ;
                break ;
            }
            case QueryNode.OUTERJOIN : // outer join
            {
            	if(TraceLog.S.wouldTrace()) {
            		TraceLog.S("OUTERJOIN");
            	}
                OuterJoinNode theOJNode = (OuterJoinNode)aQueryNode;
                VariableNodeList variableList = theOJNode.getProjectVariablesList();
                Variable theVar = variableList.getVariable(anIndex);
                // The outer join adds no columns of its own, so the variable is built from the
                // underlying source of the listed variable.
                theResult = createVariable(theVar.getFromEntity(), 
                            theVar.getIndexInFromEntity() , anETF, planTree) ;
                break;
            }
            default :
            	TraceLog.M("[OPT]  "
            			+ " msg:QueryNode's type  is unknown.");
                throw NewOptimizerExceptionHelper.internalError("QueryNode's type " 
                        + " is unknown.");
        }
        return theResult;
    }

	/**
	 * Builds one evaluation node per variable and chains them: each new node goes at child
	 * position 0 of the one inserted before it, so for variables e1, e2 the first is inserted
	 * under topNode and the second under e1. An empty list leaves the tree unchanged.
	 */
	protected void makeAndInsertEvaluationsUnder(
			PlanNodeImpl topNode, Vector termEvalVariables)
			throws LeSelectException {
        int nbEvalNodes = termEvalVariables.size();
        PlanNodeImpl lastDependentNode = topNode;
        for(int indexEvalNodes = 0; indexEvalNodes < nbEvalNodes; indexEvalNodes++) 
        {
            PlanEvalVariable theVariable = (PlanEvalVariable)termEvalVariables.get(indexEvalNodes);
            EvaluationNodeImpl theNode = new EvaluationNodeImpl (getPlanTree(), theVariable);
            if(TraceLog.S.wouldTrace()) {
            	TraceLog.S("INSERT EVALATION :" + theNode + " UNDER : " + lastDependentNode);            
            }
            lastDependentNode.insertNodeUnder(theNode, 0);  
            lastDependentNode = theNode;         
        }
	}

    /**
     * Same chaining as makeAndInsertEvaluationsUnder, with one binding-parameter node per
     * parameter variable in list order.
     */
    protected void makeAndInsertBindingParameterUnder(
                PlanNodeImpl topNode,
                List bindingParameters)
                throws LeSelectException {
        int nbParameters = bindingParameters.size();
        PlanNodeImpl lastDependentNode = topNode;
        for(int i = 0; i < nbParameters; i++) 
        {
            PlanBindingParameterVariable theVariable = (PlanBindingParameterVariable)bindingParameters.get(i);
            BindingParameterNodeImpl theNode = new BindingParameterNodeImpl(theVariable, getPlanTree());
            lastDependentNode.insertNodeUnder(theNode, 0);  
            lastDependentNode = theNode;         
        }
    }

    /**
     * Returns the first binding pattern in the node's restricted accesses, or null when there are
     * none or the collection is empty.
     */
    private BindingPattern getRestrictionAccess(QueryNode aNode) 
    {
        BindingPattern result = null;
        if(aNode.getMetaData().getRestrictedAccesses() != null)
        {
            BindingPatterns ras = aNode.getMetaData().getRestrictedAccesses();
            if (ras.size() > 0)
            	return ras.getBindingPattern(0);
        }
        return result;
    }

    @Override
    public final PlanNode buildPlan() throws LeSelectException
    {
		PlanNodeImpl plan = null;
        // The whole query must be parsed before building, since the build pass reads the
        // conjunctions and evaluation lists that parsing stores.
        QueryNode theTopNode = analysedQuery.getOperationsTree();
        parseQuery(theTopNode);
        rewrite();
        // The root is built with no parent, so each builder creates its top node against the plan
        // tree.
        plan = buildSubPlan(theTopNode, null);
		plan.getPlanTree().setNBParameters(analysedQuery.getNumberOfParameters());
        // now we assemble the orderBy
        if (analysedQuery.getOrderByTermsCount()>0){
    		OrderByNode orderByNode=null;
        	int noKeys = analysedQuery.getOrderByTermsCount();
			Vector outputVariables = plan.getOutputVariables();
			PlanVariable[] keys = new PlanVariable[noKeys];
			int pIndex = -1;
			boolean[] kOrder = new boolean[noKeys];
        	for (int i=0;i<noKeys;i++){
				// Each ORDER BY term's index is used directly as a position in the plan's output
				// variables to pick the sort key, and its ascending flag is kept alongside.
				pIndex = analysedQuery.getOrderByTerm(i).getIndex(); 
				keys[i] = (PlanVariable) outputVariables.get(pIndex);
				kOrder[i] = analysedQuery.getOrderByTerm(i).isAscending();
        	}
			orderByNode = new OrderByNodeImpl(getPlanTree(), null, keys, kOrder,
                    plan.getPlanTree().getSortCollation());
			orderByNode.setSubnode(plan);
			// The parent link is set in both directions, since the order-by node is created
			// without a child and the old root had no parent.
			plan.setParent((PlanNodeImpl)orderByNode);
        	plan = (PlanNodeImpl)orderByNode;
        }
        // A final projection over the plan's output variables becomes the root returned to the
        // caller.
        ProjectionNode projectionNode = new ProjectionNodeImpl(getPlanTree(),null,plan.getOutputVariables());
        projectionNode.setSubnode(plan);
        plan=(PlanNodeImpl)projectionNode;
        return plan;
    }

    /**
     * Sets up empty tables and the free-table vector; nothing is parsed or built until buildPlan
     * is called.
     */
    public PlanFactoryASQLQ( AnalysedSQLQuery theQuery, QueryContext queryContext, 
    		ExpressionTreeFactory anETF)
        throws LeSelectException 
    {
        super(theQuery, queryContext, anETF);
        analysedQuery = theQuery;
        expressionTreeFactory = anETF;
        freeTables = new Vector();
        conjunctions = new Hashtable();
        evaluations = new Hashtable();
        // Gives the plan tree a shared empty conjunction built with the same expression factory.
        getPlanTree().setEmptyConjunction(new ConjunctionNAImpl (anETF));
    }
}
