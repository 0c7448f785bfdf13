/*
 * Provides three recursive passes over an analysed query tree, each dispatching on the QueryNode
 * type so that select terms, set operations and outer joins are visited while table and
 * native-query leaves are skipped. setFromEntities points every variable at the FROM-clause node
 * it reads from, handling a node before its children. setQueryNodeMetaData fills column size and
 * scale, handling children before their parent, because a set operation derives its widths from
 * its terms' metadata. setQueryContext hands a QueryContext to each function the repository
 * reports as nondeterministic. Unknown node types raise AnalyserException in the first two passes
 * and are ignored by the third.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Class that computes different properties of a query based on its operations tree.
 */
public class AnalysedQueryHelper
{
	/**
	 * Rewrites the variable nodes so that they point to the underlying query node
	 * instead of pointing to the QueryTable object used in the FROM clause. This
	 * method should ONLY be applied to an analysed query node.
	 * 
	 * @param sourceQuery a QueryNode.
	 * @throws AnalyserException if the query node type is not supported
	 */
	public static void setFromEntities(QueryNode sourceQuery) throws AnalyserException
	{
		// node types: 3 = select term, 4 = set operation, 5 = outer join; 1 and 6 are left untouched
		switch(sourceQuery.getType())
		{
			// Leaf nodes hold no variables to rebind, so recursion stops here.
			case QueryNode.TABLE:
			case QueryNode.NATIVE_QUERY:
				break;
			
			// The term's own variables are bound before descending, and each FROM node is then
			// processed the same way.
			case QueryNode.QUERY:
				AnalysedTermImpl term = (AnalysedTermImpl)sourceQuery;
				setFromEntities(term);
				
				for(int i = 0; i < term.getFromClauseTermsCount(); i++) {
					setFromEntities(term.getFromClauseNode(i));
				}
				break;
			
			case QueryNode.SET:
				SetOperationNodeImpl setNode = (SetOperationNodeImpl)sourceQuery;
				for(int i = 0; i < setNode.getTermsCount(); i++) {
					setFromEntities(setNode.getTerm(i));
				}
				break;
			
			// Both join sides are processed after the join's own projected variables are bound.
			case QueryNode.OUTERJOIN:
				OuterJoinNodeImpl outerJoinNode = (OuterJoinNodeImpl)sourceQuery;
				setFromEntities(outerJoinNode);
				setFromEntities(outerJoinNode.getLeftOperations());
				setFromEntities(outerJoinNode.getRightOperations());
				break;
				
			default:
				throw new AnalyserException("INTERNAL_ERROR", new Object[]{"invalid QueryNode for ViewRewriter"});
		}
	}
	
	
	/**
	 * Each variable's FROM index picks the node it is bound to, e.g. index 1 binds it to
	 * getFromClauseNode(1). Entity-parameter variables are the exception and are bound to the term
	 * itself.
	 */
	private static void setFromEntities(AnalysedTermImpl term)
	{
		VariableNodeListImpl listOfVars = term.getVariableList();
		for(int i = 0; i < listOfVars.getVariablesCount(); i++)
		{
			VariableImpl var = (VariableImpl)listOfVars.getVariable(i);
			int indexOfVariable = var.getIndexInFromClause();

			// Set right field
			var.setFromEntity(var.isEntityParameter()? term: term.getFromClauseNode(indexOfVariable));
		}

		// We have also to fix the entity's on the group by variables
		for(int i = 0; i < term.getGroupByAttributesCount(); i++)
		{
			// Group-by variables are bound by FROM index alone, without the entity-parameter
			// exception used for the variable list above.
			VariableImpl var = (VariableImpl)term.getGroupByVariable(i);
			var.setFromEntity(term.getFromClauseNode(var.getIndexInFromClause()));
		}
	}
	
	
	private static void setFromEntities(OuterJoinNodeImpl term)
	{
		// The projected list must be a VariableNodeListImpl, or the cast throws
		// ClassCastException.
		VariableNodeListImpl listOfVars = (VariableNodeListImpl)term.getProjectVariablesList();

		for(int i = 0; i < listOfVars.getVariablesCount(); i++)
		{
			VariableImpl var = (VariableImpl)listOfVars.getVariable(i);

			// index 0 refers to the left side, anything else to the right side
			QueryNode queryNode = (var.getIndexInFromClause() == 0)? term.getLeftOperations(): 
                                                                     term.getRightOperations();

			// Set right field
			var.setFromEntity(queryNode);
		}
	}

	
	/**
	 * Set the correct meta data information for the analysed query
	 * @param sourceQuery
	 * @throws AnalyserException
	 */
	public static void setQueryNodeMetaData(QueryNode sourceQuery) throws AnalyserException
	{
		switch(sourceQuery.getType())
		{
			case QueryNode.TABLE:
			case QueryNode.NATIVE_QUERY:
				break;
			
			// FROM-clause nodes are completed first, so their metadata is in place before the
			// term's own columns are sized.
			case QueryNode.QUERY:
				AnalysedTermImpl term = (AnalysedTermImpl)sourceQuery;
				for (int i = 0; i < term.getFromClauseTermsCount(); i++) {
					setQueryNodeMetaData(term.getFromClauseNode(i));
				}
				setQueryNodeMetaData(term);
				break;
			
			// Every term must be finished before the set node itself is handled, since the set
			// overload reads each term's column sizes and scales.
			case QueryNode.SET:
				SetOperationNodeImpl setNode = (SetOperationNodeImpl)sourceQuery;
				for(int i = 0; i < setNode.getTermsCount(); i++) {
					setQueryNodeMetaData(setNode.getTerm(i));
				}
				setQueryNodeMetaData(setNode);
				break;
			case QueryNode.OUTERJOIN:
				OuterJoinNodeImpl outerJoinNode = (OuterJoinNodeImpl)sourceQuery;
				setQueryNodeMetaData(outerJoinNode.getLeftOperations());
				setQueryNodeMetaData(outerJoinNode.getRightOperations());
				setQueryNodeMetaData(outerJoinNode);
				break;
			default:
				throw new AnalyserException("INTERNAL_ERROR", new Object[]{"invalid QueryNode for ViewRewriter"});
		}
	}
	
	
	/**
	 * Copies size and scale from the i-th select expression into column i, so select order and
	 * metadata column order must match.
	 */
	private static void setQueryNodeMetaData(AnalysedTermImpl term)
	{
		int expressionIndex = term.getSelectClauseTermsCount();
		
		for(int i = 0; i < expressionIndex; i++)
		{
			Node selectNode = (Node)term.getSelectClauseTerm(i).getExpression();
			term.getMetaData().setColumnSize(i, selectNode.getResultSize());
			term.getMetaData().setColumnScale(i, selectNode.getResultScale());
		}
	}
	
	
	private static void setQueryNodeMetaData(OuterJoinNodeImpl term)
	{
		for(int i = 0; i < term.getSelectClauseTermsCount(); i++)
		{
			Node selectNode = (Node)term.getSelectClauseTerm(i).getExpression();
			term.getMetaData().setColumnSize(i, selectNode.getResultSize());
			term.getMetaData().setColumnScale(i, selectNode.getResultScale());
		}
	}
	
	
	/**
	 * Starts from the first term's size and scale and folds in each later term, column by column.
	 * DECIMAL columns take the precision and scale LSJdbcHelper computes from the running pair and
	 * the next term's pair. STRING columns keep the largest size, e.g. sizes 10, 25 and 15 give
	 * 25. Other types are left unchanged. At least one term is required, since term 0 is read
	 * unconditionally.
	 */
	private static void setQueryNodeMetaData(SetOperationNodeImpl setNode)
	{
		QueryNodeMetadata qmd = setNode.getMetaData();
		QueryNodeMetadata firstTermMetadata = setNode.getTerm(0).getMetaData();

		for(int i = 0; i < qmd.getColumnCount(); i++)
		{
			int firstSize = firstTermMetadata.getColumnSize(i);
			int firstScale = firstTermMetadata.getColumnScale(i);
			
			for(int j = 1; j < setNode.getTermsCount(); j++) 
			{
				QueryNodeMetadata setNodeMetadata = setNode.getTerm(j).getMetaData();
				// column type 10: decimal, widen precision and scale
				if(qmd.getColumnType(i) == WrapperTypes.DECIMAL) 
				{
					int currentPrecision = LSJdbcHelper.computeBiggestDecimalPrecision(firstSize, firstScale, setNodeMetadata.getColumnSize(i), setNodeMetadata.getColumnScale(i));
					int currentScale = LSJdbcHelper.computeBiggestDecimalScale(firstSize, firstScale, setNodeMetadata.getColumnSize(i), setNodeMetadata.getColumnScale(i));
					// update column size
					qmd.setColumnSize(i, currentPrecision);
					qmd.setColumnScale(i, currentScale);
					// The combined values become the running pair, so the next term is compared
					// against the widened column, not against term 0.
					firstSize = currentPrecision;
					firstScale = currentScale;
				}
				// column type 4: keep the largest size
				else if(qmd.getColumnType(i) == WrapperTypes.STRING) 
				{
					if(setNodeMetadata.getColumnSize(i) > firstSize) 
					{
						firstSize = setNodeMetadata.getColumnSize(i);
					}
					qmd.setColumnSize(i, firstSize);
				}
			}
		}
		
		// Stores the metadata object back on the set node after the in-place updates.
		setNode.setMetadata(qmd);
	}
	
	
	/**
	 * Walks the whole tree from the root, including FROM-clause subqueries and the expressions in
	 * every clause.
	 */
	public static void setQueryContext(QueryNode root, QueryContext context)
	{
		new QueryContextSetter(context).set(root);
	}

	
	private static class QueryContextSetter
	{
		private QueryContext queryContext;
		
		public QueryContextSetter(QueryContext queryContext)
		{
			this.queryContext = queryContext;
		}
		
		/**
		 * Table, native-query and any other node types have no expressions to scan and are ignored
		 * without error.
		 */
		private void set(QueryNode input)
		{
			switch (input.getType()) {
			
                case QueryNode.QUERY:
                    set((AnalysedTermImpl)input);
                    break;
                
                case QueryNode.SET:
                    set((SetOperationNode)input);
                    break;
                
                case QueryNode.OUTERJOIN:
                    set((OuterJoinNode)input);
                    break;
                
                default:
                    break;
			}
		}
        
		
		/**
		 * Visits select expressions, FROM nodes, the WHERE clause, group-by nodes and the HAVING
		 * clause, so functions in any of them receive the context.
		 */
		private void set(AnalysedTermImpl input)
		{
			int count = input.getSelectClauseTermsCount();
			for (int i = 0; i < count; i++) {
				Node node = (Node)input.getSelectClauseTerm(i).getExpression();	
				set(node);
			}
			int count1 = input.getFromClauseTermsCount();
			for (int i = 0; i < count1; i++) {
				QueryNode node = input.getFromClauseNode(i);	
				set(node);
			}

			set(input.getWhereClause());
			
			int count2 = input.getGroupByAttributesCount();
			for (int i = 0; i < count2; i++) {
				Node node = input.getGroupByNode(i);
				set(node);
			}
			set((Conjunction)input.getHavingClause());
		}
		
		
        private void set(SetOperationNode input)
		{
			int count = input.getTermsCount();
			for (int i = 0; i < count; i++) {
				QueryNode term = input.getTerm(i);
				set(term);
			}			
		}
        
        
		private void set(OuterJoinNode input)
		{
			QueryNode left = input.getLeftOperations();
			set(left);
				
			QueryNode right = input.getRightOperations();
			set(right);
			
		}
		
		/**
		 * A missing clause arrives as null and is skipped; otherwise every condition of every
		 * disjunction is scanned.
		 */
		private void set(Conjunction input)
		{
			if (input == null) return;
			int disjCount = input.getDisjunctionsCount();
			for (int disjIndex = 0; disjIndex < disjCount; disjIndex++) {
				Disjunction disjunction = input.getDisjunction(disjIndex);
				int termCount = disjunction.getConditionsCount();
				for (int termIndex = 0; termIndex < termCount; termIndex++) {
					WhereExpressionNode term = disjunction.getCondition(termIndex);
					set(term.getNode());
				}
			}
		}
		
		
		/**
		 * Descends into all children of every node, so a nondeterministic function nested inside
		 * another expression is still reached. Deterministic functions are not given a context.
		 */
		private void set(Node input)
		{
			if (input == null) return;
			
			if (input.getType() == AbstractNode.FUNCTION) {
				
				Function function = input.getFunction();
								
				if (!FunctionRepository.isDeterministic(function.getName())) {
					function.setQueryContext(queryContext);
				}
			}
			
			int count = input.getNumberOfChildren();
			for (int i = 0; i < count; i++) {
				Node child = input.getChild(i);
				set(child);
			}		
		}
	}
}
