package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.ExpressionFactory;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.Node;
import com.torvevia.datafederator.server.engine.executor.PreparedSubmit;
import com.torvevia.datafederator.server.engine.executor.SemiJoin;
import com.torvevia.datafederator.server.engine.executor.SubmitableAggregateGroupBy;
import com.torvevia.datafederator.server.engine.executor.SubmitableFilter;
import com.torvevia.datafederator.server.engine.executor.SubmitableNode;
import com.torvevia.datafederator.server.engine.executor.expressions.ExpressionFactoryImpl;
import com.torvevia.datafederator.server.engine.executor.expressions.InNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Strategy implementation that binds several dimension values at once, by adding an IN filter
 * predicate per binding variable to the fact source plan.
 * 
 */
public class MultiValueBindAccessStrategy extends ExecutionStrategy
{

	private InNode[]	inNodes;
	private PreparedSubmit		submit;
	private ExpressionFactory	expressionFactory;
	private boolean				skip;

	/**
	 * Creates a MultiValueBindAccessStrategy instance and adds the IN filters to the fact plan.
	 * 
	 * @param pOwningOperator
	 *            the SemiJoin operator
	 * @throws LeSelectException if an exception has occurred
	 */
	public MultiValueBindAccessStrategy(SemiJoin pOwningOperator) throws LeSelectException
	{
		super(pOwningOperator);
		submit= (PreparedSubmit) owningOperator.getFactPlan();
		expressionFactory= new ExpressionFactoryImpl(owningOperator.getQueryContext());
		// add the IN filters to the fact plan
		createBindAccessPlan();
		skip= false;
		submit.configureBindingVariables(inNodes, owningOperator.getBindingValueTypes());
		state= State.INIT;
	}

	protected void executeInternal(BindingParameter pBindingParmameter) throws LeSelectException
	{		
		// Each execution sends the current batch of binding values to the prepared submit, which
		// fills the IN lists.
		submit.execute(pBindingParmameter);
	}

	/**
	 * Adds one IN filter predicate per binding variable to the fact plan. Refer to the comments of
	 * the addInFilter() below.
	 * 
	 * @throws LeSelectException if an exception has occurred
	 */
	private void createBindAccessPlan() throws LeSelectException
	{
		// one IN node per binding variable
		int bindingVarCount= owningOperator.getBindingVariableCount();
		inNodes= new InNode[bindingVarCount];
		
		// add the binding-variable filter predicates to the fact-source
		for (int i= 0; i < bindingVarCount; i++ )
		{
			inNodes[i]= addInFilter(i);
		}
	}

	/**
	 * Adds a single IN filter predicate node to the fact plan. The binding variable index is mapped down
	 * through the GroupBy nodes below the submit; the predicate is then AND-ed to an existing Filter node,
	 * or a new Filter node is inserted above the reached input.
	 * 
	 * @param index
	 *            the binding variable
	 * @return the created IN node, or null if the binding variable is not a group-by column
	 * @throws LeSelectException if an exception has occurred
	 */
	private InNode addInFilter(int index) throws LeSelectException
	{
		int bindingVariableIndex= owningOperator.getBindingVariableIndex(index);
		// Binding indexes refer to the submit's output; when it retains a subset of columns, the
		// index is translated to the input column.
		int[] contentRestrict= submit.getColumnsToRetain();
		if (contentRestrict!=null)
		{
			bindingVariableIndex= contentRestrict[bindingVariableIndex];
		}
		// The type comes from the submit's output position, not the mapped index, because it
		// describes the value seen by the SemiJoin.
		int bindingVariableType= submit.getOutputType(owningOperator.getBindingVariableIndex(index));
		// insert a Filter in input of the fact plan root
		// 1. push down below the GroupBy nodes
		Node output= submit;
		SubmitableNode input= (SubmitableNode) submit.getInputNode(0);
		// Walks down through consecutive GroupBy nodes so the IN filter is applied before
		// aggregation, where the raw column exists.
		while (input instanceof SubmitableAggregateGroupBy)
		{
			contentRestrict= input.getColumnsToRetain();
			int previousBindingVariableIndex= bindingVariableIndex;
			if (contentRestrict!=null)
			{
				previousBindingVariableIndex= contentRestrict[bindingVariableIndex];
			}
			int[] groupByColumns= ((SubmitableAggregateGroupBy) input).getGroupByColumns();
			// A binding column that is not a group-by column cannot be filtered below the GroupBy,
			// so the array may hold null for this variable.
			if (groupByColumns==null||groupByColumns.length <= previousBindingVariableIndex)
			{
				// the binding variable is not a group-by column: no IN filter is added
				return null;
			}
			// The group-by column list maps the GroupBy's output position to its input column,
			// e.g. groupBy {3,5} maps position 1 to column 5.
			bindingVariableIndex= groupByColumns[previousBindingVariableIndex];
			output= input;
			input= (SubmitableNode) output.getInputNode(0);
		}
		// 2. for the Filter case, map the index through the columns retained by the Filter
		if (input instanceof SubmitableFilter)
		{
			// replace the output variable filter index entry with the retain index entry
			contentRestrict= input.getColumnsToRetain();
			if (contentRestrict!=null)
			{
				bindingVariableIndex= contentRestrict[bindingVariableIndex];
			}
		}
		ExpressionNode variableNode= expressionFactory.genVariable(bindingVariableIndex, bindingVariableType);
		// The IN list starts empty; its values are supplied at execution time through
		// configureBindingVariables.
		ExpressionNode[] inputNodes= new ExpressionNode[0];
		InNode inNode= (InNode) expressionFactory.genInNode(false, bindingVariableType, variableNode, inputNodes);
		// now do the substitution and/or plugging
		if (input instanceof SubmitableFilter)
		{
			SubmitableFilter filter= (SubmitableFilter) input;
			// An existing Filter keeps its predicate and gains the IN test through AND, avoiding a
			// second Filter node.
			ExpressionNode andNode= expressionFactory.genBinaryOperator(filter.getExpressionTree().getRootNode(), ExpressionNode.ExpressionNodeType.AND, inNode, 2);
			filter.setExpressionTree(expressionFactory.genExpressionTree(andNode));
		}
		else
		{
			SubmitableNode filter= (SubmitableNode) owningOperator.getQueryPlanFactory().genSubmitableFilter(input, expressionFactory.genExpressionTree(inNode), null, false);
			// Otherwise a new Filter is spliced between the deepest GroupBy (or the submit) and
			// its input.
			output.setInputNodes(new Node[] { filter });
		}
		return inNode;
	}

	protected void cancelInternal()
	{
		submit.cancel();
	}
	
	protected void closeInternal()
	{
		state= State.CLOSE;
	}

	protected boolean nextInternal(ValueHolder[] pValues) throws LeSelectException
	{
		// skip is never set to true in this class, so this branch only resets the flag.
		if (skip)
		{
			skip= false;
			return false;
		}
		else
		{
			boolean hasNext= submit.next();
			if (hasNext)
			{
				for (int i= 0; i < pValues.length; i++ )
				{
					pValues[i].setFrom(submit.getOutputVariables()[i]);
				}
			}
			return hasNext;
		}
	}

	protected void openInternal() throws LeSelectException
	{
		submit.open();
		state= State.OPEN;
	}
	
	public SemiJoinStrategy getType()
	{
		return SemiJoinStrategy.MULTI_VALUE_BINDING;
	}

}
