package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.SemiJoin;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/** -----------------------------------------------------------------------------------
 * Strategy implementation for the case when the dimension source does not contain dimension values, therefore,
 * the fact source should not be accessed as there will not be matches.

 *
 */
public class EmptyResultStrategy extends ExecutionStrategy
{

	public EmptyResultStrategy(SemiJoin pOwningOperator)
	{
		super(pOwningOperator);
	}
	
	protected void cancelInternal()
	{
	}
	
	protected void closeInternal()
	{
	}

	/**
	 * Nothing is executed because an empty dimension means the fact source cannot produce matches.
	 */
	protected void executeInternal(BindingParameter pBindingParameter) throws LeSelectException
	{
	}

	protected boolean nextInternal(ValueHolder[] pValues) throws LeSelectException
	{
		// Always reports end of data, so the SemiJoin yields no rows without ever touching the
		// fact source.
		return false;
	}

	protected void openInternal() throws LeSelectException
	{
	}

	public SemiJoinStrategy getType()
	{
		return SemiJoinStrategy.EMPTY_RESULT;
	}
	
}
