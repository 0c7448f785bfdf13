/*
 * Reads the fact plan's rows with no filtering: the binding parameter is never used, and each row
 * found by next is copied position by position into the caller's holders.
 */
package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.SemiJoin;
import com.torvevia.datafederator.server.engine.executor.Submit;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/** -----------------------------------------------------------------------------------
 * Strategy implementation that skips the semi join: the fact source is opened and read
 * without binding values.
 * 

 */
public class SkipStrategy extends ExecutionStrategy
{

	private Submit	submit;

	/**
	 * Creates a SkipStrategy instance.
	 * @param pOwningOperator the SemiJoin operator
	 */
	public SkipStrategy(SemiJoin pOwningOperator)
	{
		super(pOwningOperator);
		// The fact plan must be a Submit, or this cast throws ClassCastException.
		submit= (Submit) owningOperator.getFactPlan();
	}
	
	protected void cancelInternal()
	{
		submit.cancel();
	}

	protected void closeInternal()
	{
	}

	protected void executeInternal(BindingParameter pBindingParameter) throws LeSelectException
	{
		// Binding values are ignored; execution only opens the submit, just as open does.
		submit.open();
	}

	protected boolean nextInternal(ValueHolder[] pValues) throws LeSelectException
	{
		boolean hasNext= submit.next();
		if (hasNext)
		{
			for (int i= 0; i < pValues.length; i++ )
			{
				// Holders are filled by index, so pValues must not be longer than the submit's
				// output variables.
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
		return SemiJoinStrategy.SKIP_SEMIJOIN;
	}
	
}
