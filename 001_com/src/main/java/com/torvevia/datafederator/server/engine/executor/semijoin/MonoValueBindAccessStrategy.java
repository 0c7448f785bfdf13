package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.PreparedSubmit;
import com.torvevia.datafederator.server.engine.executor.SemiJoin;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/** -----------------------------------------------------------------------------------
 * Strategy implementation for the case when the dimension source contains only one dimension value,
 * therefore the fact source can be accessed with a priori knowledge of only one dimension
 * value.
 * 

*/
public class MonoValueBindAccessStrategy extends ExecutionStrategy
{

	private PreparedSubmit submit;
	
	/**
	 * Creates a MonoValueBindAccessStrategy instance.
	 * @param pOwningOperator the SemiJoin operator
	 * @throws LeSelectException if an exception has occurred
	 */
	public MonoValueBindAccessStrategy(SemiJoin pOwningOperator) throws LeSelectException
	{
		super(pOwningOperator);
		// This strategy requires the fact plan to be a PreparedSubmit; any other plan type fails
		// with a ClassCastException.
		submit= (PreparedSubmit) owningOperator.getFactPlan();
        // map the binding variable indexes through the columns retained by the fact source
        int[] currentBndVar= owningOperator.getBindingVariableIndexes();
        int[] contentRestrict= submit.getColumnsToRetain();
        if (contentRestrict!=null)
        {
	        for (int i=0; i < currentBndVar.length; i++)
	        {
	        	// Converts each binding index from the submit's output position into its input
	        	// column position, e.g. retain {4,7} maps output index 1 to column 7.
	        	currentBndVar[i]=contentRestrict[owningOperator.getBindingVariableIndex(i)];
	        }
        }
        submit.configureBindingVariables(currentBndVar);
	}

	protected void executeInternal(BindingParameter pBindingParmameter) throws LeSelectException
	{
		submit.execute(pBindingParmameter);
	}

	protected void cancelInternal()
	{
		submit.cancel();
	}
	
	protected void closeInternal()
	{
	}

	protected boolean nextInternal(ValueHolder[] pValues) throws LeSelectException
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

	protected void openInternal() throws LeSelectException
	{
		submit.open();
	}

	public SemiJoinStrategy getType()
	{
		return SemiJoinStrategy.MONO_VALUE_BINDING;
	}
	
}
