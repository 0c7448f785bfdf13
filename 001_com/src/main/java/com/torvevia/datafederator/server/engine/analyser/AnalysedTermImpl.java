/*
 * Represents one analysed SELECT query as a query node. It holds select terms, from-clause nodes,
 * WHERE and HAVING conjunctions, a GROUP BY list and the binding functions and parameters of a
 * parameterized view. Each method that adds an expression also walks its tree through
 * addNewVariables, so the shared variable list gathers the variables used and the aggregate flag
 * is raised. The table, virtual-table and view counters follow the from clause as nodes are added
 * or replaced. setVariableList binds variables to from-clause nodes by position, so the from
 * clause must be filled first, which is the order duplicate uses when it builds a deep copy.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalysedTerm;
import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.ProjectNode;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.common.QueryContext;

import java.util.ArrayList;
import java.util.List;

public class AnalysedTermImpl implements AnalysedTerm {
	
	private String alias;
	/**
	 * Holds QueryNode entries in from-clause order; variables refer to them by position, which
	 * setVariableList and setFromClauseNode rely on.
	 */
	private ArrayList fromClause;
	/**
	 * Holds SelectClauseTerm objects, read back by cast as ProjectNode or SelectClauseTerm.
	 */
	private ArrayList selectClause;
	private Conjunction whereClause;
	/**
	 * Counts from-clause nodes whose type is QUERY or SET; since getType here returns QUERY, a
	 * nested AnalysedTermImpl counts as one view.
	 */
	private int noViews = 0;
	/**
	 * Counts TableImpl entries; noVirtualTables below counts the subset whose isVirtual is true.
	 */
	private int noTables = 0;
	private int noVirtualTables = 0;
	private QueryNodeMetadata queryMetaData;
	/**
	 * Variable nodes gathered from every clause by addNewVariables and addGroupByVariable;
	 * setVariableList replaces the whole list.
	 */
	private VariableNodeListImpl variables;
	private boolean distinct = false;
	
	//Here is the list of all the terms in clause GROUP BY
	private ArrayList groupByList = null;
	
	//Here is the having clause
	private Conjunction havingClause = null;
	
	//Here ius the information if the query is a aggregate one or not.
	private boolean hasAggregates = false;
	
	//has the view / subquery to be cached?
	private boolean isCached = false;
	
	//for Parameterized views/UDFs
	//table function : query = fn(bindings)
	//  bindingFunctions = bindings
	private Conjunction bindingFunctions = null;
	
	//and pass the bindings as parameters to the query
	//  bindingParameters = binding parameters to pass to the query(list of variables)
	private List<VariableImpl> bindingParameters = null;
	
	// Note: bindingFunctions and bindingParameters correspond to the same content.
    
	//whether the inner alias is propagated to the output values
	private boolean propagateInnerAlias;
	
	/**
	 * groupByList, havingClause and bindingFunctions stay null until first set;
	 * getGroupByAttributesCount treats a null group list as zero.
	 */
	public AnalysedTermImpl() {
		selectClause = new ArrayList();
		fromClause = new ArrayList();
		variables = new VariableNodeListImpl();
	}
	
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void addSelectClauseTerm(SelectClauseTerm selectClauseTerm) {
		selectClause.add(selectClauseTerm);
		// Registers the term's variables at once, so the variable list stays complete without a
		// separate pass.
		addNewVariables(selectClauseTerm.getAnalysedExpressionTree(), variables);
	}

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to count minus one.
     */
    public ProjectNode getSelectClauseTerm(int index) {
		return (ProjectNode) selectClause.get(index);
	}

    public int getSelectClauseTermsCount() {
		return selectClause.size();
	}

    public int getFromClauseTermsCount() {
		return fromClause.size();
	}

    public void addFromClauseNode(QueryNode fromClauseTerm) {
		// A virtual TableImpl raises both noTables and noVirtualTables by one, a QUERY or SET node
		// raises noViews, and any other node type is stored without touching a counter.
		if (fromClauseTerm instanceof TableImpl) {
			noTables++;
			if (((TableImpl) fromClauseTerm).isVirtual())
				noVirtualTables++;
		} else if (fromClauseTerm.getType() == QueryNode.QUERY) {
			noViews++;
		} else if (fromClauseTerm.getType() == QueryNode.SET)
		    noViews++;
		
        fromClause.add(fromClauseTerm);
	}

    public void replaceFromClauseTerm(int index, QueryNode fromClauseTerm) {
        // Undoes the counts for the removed entry before counting the new one; the removed entry
        // is classified by its class (TableImpl, AnalysedTermImpl, SetOperationNodeImpl), the new
        // one by getType.
        Object removed = fromClause.remove(index);

        if(removed instanceof TableImpl) {
            noTables--;
            if(((TableImpl) removed).isVirtual()) {
                noVirtualTables--;
            }
        }
        else if(removed instanceof AnalysedTermImpl) noViews--;
        else if(removed instanceof SetOperationNodeImpl) noViews--;
        
        // Inserts at the same position so indexes already held by variables still point to this
        // slot.
        fromClause.add(index, fromClauseTerm);
        
        if (fromClauseTerm instanceof TableImpl) {
            noTables++;
            if (((TableImpl) fromClauseTerm).isVirtual())
                noVirtualTables++;
        } 
        else if (fromClauseTerm.getType() == QueryNode.QUERY) {
            noViews++;
        } 
        else if (fromClauseTerm.getType() == QueryNode.SET)
            noViews++;
    }

    public QueryNode getFromClauseNode(int index) {
		return (QueryNode) fromClause.get(index);
	}
	
    /**
     * This swap leaves the counters as they were, but each variable whose getIndexInFromClause
     * equals index is re-pointed to the new node so its from entity follows the swap.
     */
    public void setFromClauseNode(int index, QueryNode fromNode) {
		fromClause.remove(index);
        fromClause.add(index, fromNode);
        for (int i = 0; i < variables.getVariablesCount(); i++){
        	// Only entries of type VARIABLE are rebound; other node kinds in the list are skipped.
        	if(variables.getVariableNode(i).getType() == Node.VARIABLE) {
        		if (variables.getVariable(i).getIndexInFromClause() == index) 
        		((VariableImpl)variables.getVariable(i)).setFromEntity(fromNode);
        	}
        }
	}

    /**
     * The argument must not be null, since its disjunctions are read at once; removeWhereClause is
     * the way to clear it.
     */
    public void setWhereClause(Conjunction whereClause) {
		this.whereClause = whereClause;
		
		//Here we also add to the list of variables the variables we found in the
		//where clause disjunctions
		for (int k = 0; k < whereClause.getDisjunctionsCount(); k++) {
			Disjunction analysedDisjunction = whereClause.getDisjunction(k);
			for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
				WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
				Node conditionalRelation = aDisjunctionTerm.getNode();
				addNewVariables(conditionalRelation, variables);
				//Here add to the list of variables the new variables found
			}
		}
	}
	
//  Remove the whereClause
public void removeWhereClause() {
		
		// Variables gathered from the old clause stay in the variable list.
		this.whereClause = null;
	}

	public Condition getCondition() {
		return whereClause;
	}

	public Conjunction getWhereClause() {
		return whereClause;
	}

	public void setVariableList(VariableNodeListImpl variableList) {
		//This list should have also the variables used in the 'group by' clause and 'having' clause.
		this.variables = variableList;
		// Each variable is bound: entity parameters to this term, the rest to the from node at
		// getIndexOfTable, which must already be in the from clause or the lookup throws.
		for(int i=0;i<variables.getVariablesCount();i++){
            VariableImpl variable = (VariableImpl) variables.getVariable(i);
            
            int indexOfVariable = variable.getIndexOfTable();
            //AnalysedTerm is the FromEntity of variables outside of fromClause 
            QueryNode fromEntity = variable.isEntityParameter() 
                                 ? this
                                 : getFromClauseNode(indexOfVariable);
            variable.setFromEntity(fromEntity);
		}
	}

	public VariableNodeListImpl getVariableList() {
		return variables;
	}

    public int getNumberOfTables() {
		return noTables;
	}

    public void setDistinct(boolean distinct){
		this.distinct = distinct;
	}
	
	public boolean getDistinct(){
		return distinct;
	}

	public boolean hasDistinctClause() {
		return distinct;
	}

    public int getNumberOfVirtualTables() {
		return noVirtualTables;
	}

    public int getNumberOfViews() {
		return noViews;
	}

    public int getType() {
		return QueryNode.QUERY;
	}

    /**
     * Builds a deep copy: select, WHERE, HAVING and binding-function expressions are duplicated
     * node by node with their variables gathered into a fresh list, from-clause nodes are
     * duplicated with the same context, and the fresh list is installed last so variables bind to
     * the copied from nodes.
     */
    public QueryNode duplicate(QueryContext context) {
		AnalysedTermImpl analysedTerm = new AnalysedTermImpl();

		VariableNodeListImpl variableList = new VariableNodeListImpl();

		for (int j = 0; j < this.getSelectClauseTermsCount(); j++) {
			SelectClauseTerm aSelectTerm = (SelectClauseTerm) this.getSelectClauseTerm(j);
			SelectClauseTerm selectTerm = new SelectClauseTerm();
            Node node = aSelectTerm.getAnalysedExpressionTree();
			selectTerm.setAlias(aSelectTerm.getAlias());
			selectTerm.setAnalysedExpressionTree(node.duplicate());
			// addNewVariables runs on this object, so an aggregate in the copied term also sets
			// this object's hasAggregates; addSelectClauseTerm below adds the same variables to
			// the copy's own list, which setVariableList later replaces.
			addNewVariables(selectTerm.getAnalysedExpressionTree(), variableList);
			
			analysedTerm.addSelectClauseTerm(selectTerm);
		}

		for (int j = 0; j < this.getFromClauseTermsCount(); j++) {
			// Added in order, so from-clause positions and the copy's counters match the source.
			analysedTerm.addFromClauseNode(this.getFromClauseNode(j).duplicate(context));
		}
		
		Conjunction analysedConjunction = this.getWhereClause();
		if (analysedConjunction != null) {
			Conjunction conjunction = new Conjunction();
			for (int k = 0; k < analysedConjunction.getDisjunctionsCount(); k++) {
				Disjunction analysedDisjunction = analysedConjunction.getDisjunction(k);
				Disjunction disjunction = new Disjunction();
				for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
					WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
					Node conditionalRelation = aDisjunctionTerm.getNode().duplicate();
					WhereExpressionNode disjunctionTerm = new WhereExpressionNode(conditionalRelation);
					addNewVariables(conditionalRelation, variableList);
					disjunction.addCondition(disjunctionTerm);
				}
				conjunction.addDisjunction(disjunction);
			}
			// setWhereClause adds the variables again to the copy's current list; that list is
			// dropped by setVariableList.
			analysedTerm.setWhereClause(conjunction);
		}

		analysedConjunction = this.havingClause;
		if (analysedConjunction != null) {
			Conjunction conjunction = new Conjunction();
			for (int k = 0; k < analysedConjunction.getDisjunctionsCount(); k++) {
				Disjunction analysedDisjunction = analysedConjunction.getDisjunction(k);
				Disjunction disjunction = new Disjunction();
				for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
					WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
					Node conditionalRelation = aDisjunctionTerm.getNode().duplicate();
					WhereExpressionNode disjunctionTerm = new WhereExpressionNode(conditionalRelation);
					disjunction.addCondition(disjunctionTerm);
					addNewVariables(conditionalRelation, variableList);
				}
				conjunction.addDisjunction(disjunction);
			}
			// This also sets the copy's hasAggregates flag.
			analysedTerm.setHavingClause(conjunction);
		}

		analysedConjunction = this.bindingFunctions;
		if (analysedConjunction != null) {
			Conjunction conjunction = new Conjunction();
			for (int k = 0; k < analysedConjunction.getDisjunctionsCount(); k++) {
				Disjunction analysedDisjunction = analysedConjunction.getDisjunction(k);
				Disjunction disjunction = new Disjunction();
				for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
					WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
					Node conditionalRelation = aDisjunctionTerm.getNode().duplicate();
					WhereExpressionNode disjunctionTerm = new WhereExpressionNode(conditionalRelation);
					disjunction.addCondition(disjunctionTerm);
					addNewVariables(conditionalRelation, variableList);
				}
				conjunction.addDisjunction(disjunction);
			}
			analysedTerm.setBindingFunctions(conjunction);
		}
		if (bindingParameters != null) {
			analysedTerm.bindingParameters = new ArrayList<VariableImpl>();
			for (int i = 0; i < bindingParameters.size(); i++) {
				// Each parameter is duplicated and pointed at the copy, as setBindingParameters
				// does for this object.
				VariableImpl var = bindingParameters.get(i).duplicate();
				var.setFromEntity(analysedTerm);
				analysedTerm.bindingParameters.add(var);
			}
		}
		

		//Here we add all the terms of the group by clause.
		for (int i = 0; i < this.getGroupByAttributesCount(); i++) {
			// addGroupByVariable writes into the copy's own list, which setVariableList replaces
			// below, so the node is also added to variableList.
			Node groupByNode = ((Node)groupByList.get(i)).duplicate();
			variableList.addVariableNode(groupByNode);
			analysedTerm.addGroupByVariable(groupByNode);
		}
		
		// Must come after the from clause is filled, since non-parameter variables are looked up
		// by table index.
		analysedTerm.setVariableList(variableList);
		analysedTerm.setAlias(this.alias);
		analysedTerm.setDistinct(this.getDistinct());
		// The same metadata object is shared between source and copy; isCached is not carried over
		// and starts false.
		analysedTerm.setMetaData(this.queryMetaData);
		analysedTerm.setPropagateInnerAlias(this.propagateInnerAlias);

		return analysedTerm;
	}

	/**
	 * Adds each VARIABLE node to variableList: an aggregate marks the query as aggregate and
	 * recurses into its input, an analytic function recurses into its inputs, partition-by and
	 * order-by nodes, and any other node into its children. For a + SUM(b), the plus node
	 * recurses, a is added, SUM sets hasAggregates and b is added.
	 */
	private void addNewVariables(Node newNode, VariableNodeListImpl variableList) {
		
		switch(newNode.getType()) {
        case Node.VARIABLE : 
			variableList.addNode(newNode);
			break;
		case Node.AGGREGATE:
			//Here we analyse the input node too.
			this.hasAggregates = true;
			Node aggregateNode = (Node) newNode.getAggregateVariable().getInputNode();
			addNewVariables(aggregateNode, variableList);
			break;
        case Node.ANALYTIC_FUNCTION:
            AnalyticFunctionImpl function = newNode.getAnalyticFunction();
            for(int i = 0; i < function.getInputNodeCount(); i++) {
                addNewVariables((Node)function.getInputNode(i), variableList); 
            }
            for(int i = 0; i < function.getPartitionByAttributesCount(); i++) {
                addNewVariables(function.getPartitionByNode(i), variableList); 
            }
            for(int i = 0; i < function.getAnalyticOrderByAttributesCount(); i++) {
                addNewVariables(function.getOrderByNode(i), variableList); 
            }
            break;
        default   : 
			for(int i=0; i<newNode.getNumberOfChildren(); i++){
				addNewVariables(newNode.getChild(i), variableList);
			}
		}
	}

	//======================================================================
	// QueryNodeMetaData operations
	//======================================================================
	public void setMetaData(QueryNodeMetadata metaData){
		// toIndentedString needs this non-null whenever there are select terms.
		this.queryMetaData = metaData;
	}
	
	public QueryNodeMetadata getMetaData(){
		return queryMetaData;
	}
	
	//======================================================================
	// Other operations
	//======================================================================
public void close(){
		// Closes each from node, then the WHERE and HAVING conditions when present.
		for (int j = 0; j < this.getFromClauseTermsCount(); j++) {
			this.getFromClauseNode(j).close();
		}
		if (whereClause != null) {
			whereClause.close();
		}
		if (havingClause != null) {
			havingClause.close();
		}
	}

	/**
	 * Renders the query as nested text, each level adding two spaces to the prefix for its
	 * children; with prefix "" and distinct set, the text starts "(SELECT DISTINCT" and each term
	 * follows on its own line.
	 */
	public String toIndentedString(String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix + "(SELECT");
		if (distinct) {
			sb.append(" DISTINCT");
		}
		for (int i=0; i < selectClause.size(); i++) {
			sb.append("\n");
            SelectClauseTerm term = (SelectClauseTerm) selectClause.get(i);
			sb.append(term.toIndentedString(prefix + "  "));
            // isBound is asked by select position, so the metadata must cover every select index.
            if (queryMetaData.isBound(i)) sb.append(" {b}");
		}
		sb.append("\n");
		sb.append(prefix + " FROM");
		for (int i=0; i < fromClause.size(); i++) {
            sb.append("\n");
			QueryNode node = (QueryNode) fromClause.get(i);
			sb.append(node.toIndentedString(prefix + "  "));
		}
		if (whereClause != null) {
			sb.append("\n");
			sb.append(prefix + " WHERE");
			sb.append(whereClause.toIndentedString(prefix + " "));
		}
		//Here show the group by list
		if (groupByList != null) {
			sb.append("\n");
			sb.append(prefix + " GROUP BY");
            for (int i=0; i < groupByList.size(); i++) {
                sb.append("\n");
                sb.append(((Node) groupByList.get(i)).toIndentedString(prefix + "  "));
            }
		}

		//Here show the having clause
		if (havingClause != null) {
			sb.append("\n");
			sb.append(prefix + " HAVING");
			sb.append(havingClause.toIndentedString(prefix + " "));
		}
		if(bindingFunctions != null) {
			sb.append("\n");
			sb.append(prefix + " binding functions ");
			for(int i=0;i<bindingFunctions.getDisjunctionsCount();i++) {
				sb.append("\n");
				// Only the first condition of each disjunction is printed, so each disjunction
				// must hold at least one.
				Node node = (Node) bindingFunctions.getDisjunction(i).getCondition(0).getAnalysedExpressionNode();
				sb.append(node.toIndentedString(prefix + "  "));
			}
		}
		sb.append("\n");
		sb.append(prefix + ")");
		if (alias != null) {
			sb.append(" AS " + alias);
		}
		return sb.toString();
	}

	public String toString() {
        return toIndentedString("");
    }

	/* Group By */
	
	public void addGroupByVariable(Node variableNode) {
		this.hasAggregates = true;
		if (groupByList == null) {
			groupByList = new ArrayList();
		}
		variables.addVariableNode(variableNode);
		groupByList.add(variableNode);
	}

	public int getGroupByAttributesCount() {
		return (groupByList == null)? 0: groupByList.size();
	}

	public Variable getGroupByVariable(int index) {
		// index must be below getGroupByAttributesCount; with no group list this throws
		// NullPointerException.
		return ((Node)groupByList.get(index)).getVariable();
	}
	
	public Node getGroupByNode(int index){
		return (Node)groupByList.get(index);
	}

	/* Having */
	
	public void setHavingClause(Conjunction havingClause){
		this.hasAggregates = true;
		this.havingClause = havingClause;
		//Here we also add to the list of variables the variables we found in the
		//having clause disjunctions
		for (int k = 0; k < havingClause.getDisjunctionsCount(); k++) {
			Disjunction analysedDisjunction = havingClause.getDisjunction(k);
			for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
				WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
				Node conditionalRelation = aDisjunctionTerm.getNode();
				addNewVariables(conditionalRelation, variables);
				//Here add to the list of variables the new variables found
			}
		}
	}
	
	//Remove the Having clause
	public void removeHavingClause() {
		
		this.havingClause = null;
	}
	
    public Condition getHavingClause() {
		return havingClause;
	}
	
	public boolean hasAggregates() {
		return hasAggregates;
	}

    public void addTables(ArrayList tables) {
        // Asks each from node to append its tables to the given list, in from-clause order.
        for (int i = 0; i < getFromClauseTermsCount(); i++) {
            getFromClauseNode(i).addTables(tables);
        }
    }

	/**
	 * Returns true on the first non-deterministic expression found in select terms, then WHERE,
	 * then HAVING; binding functions and GROUP BY nodes are not checked.
	 */
	public boolean containsNonDeterministicFunctions() {
		for (int i = 0; i < this.getSelectClauseTermsCount(); i++) {
			if (this.getSelectClauseTerm(i).getExpression().containsNonDeterministicFunction()) {
				return true;
			}
		}
		Conjunction analysedConjunction = this.getWhereClause();
		if (analysedConjunction != null) {
			for (int k = 0; k < analysedConjunction.getDisjunctionsCount(); k++) {
				Disjunction analysedDisjunction = analysedConjunction.getDisjunction(k);
				for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
					WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
					if (aDisjunctionTerm.getAnalysedExpressionNode().containsNonDeterministicFunction()) {
						return true;
					}
				}
			}
		}
		analysedConjunction = this.havingClause;
		if (analysedConjunction != null) {
			for (int k = 0; k < analysedConjunction.getDisjunctionsCount(); k++) {
				Disjunction analysedDisjunction = analysedConjunction.getDisjunction(k);
				for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
					WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
					if (aDisjunctionTerm.getAnalysedExpressionNode().containsNonDeterministicFunction()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean isCached() {
		return isCached;
	}

	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}

	public Condition getBindingFunctions() {
		return this.bindingFunctions;
	}

	public void setBindingFunctions(Conjunction bindingFunctions) {
		this.bindingFunctions = bindingFunctions;
		// A null argument clears the field and skips the variable scan.
		if(bindingFunctions==null) return;
		for (int k = 0; k < bindingFunctions.getDisjunctionsCount(); k++) {
			Disjunction analysedDisjunction = bindingFunctions.getDisjunction(k);
			for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
				WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
				Node conditionalRelation = aDisjunctionTerm.getNode();
				addNewVariables(conditionalRelation, variables);
			}
		}
	}

	public List getBindingParameters() {
		return this.bindingParameters;
	}

	public void setBindingParameters(List bindingParameters) {
		// The list must not be null; each entry is pointed at this term, matching setVariableList,
		// which also binds entity parameters to this term.
		this.bindingParameters = bindingParameters;
		for (int i = 0; i < bindingParameters.size(); i++) {
			((VariableImpl)bindingParameters.get(i)).setFromEntity(this);
		}
	}

    public void setPropagateInnerAlias(boolean bool) {
        this.propagateInnerAlias = bool;
    }

    public boolean getPropagateInnerAlias() {
        return propagateInnerAlias;
    }
}
