package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.ModuleIterator;
import com.torvevia.datafederator.server.engine.executor.SemiJoin;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/** -----------------------------------------------------------------------------------
 * Base class for all execution strategies used by the SemiJoin operator.
 * According to the selected ExecutionStrategy, the fact source will be plugged in 
 * various ways.
 * 
 */
public abstract class ExecutionStrategy implements ModuleIterator
{

	/**
	 * The state records lifecycle progress; open() moves it to NEXT, and close() and cancel() set
	 * their own states after the subclass hook has run.
	 */
	protected enum State
	{
		INIT,
		OPEN,
		EXECUTE,
		NEXT,
		CLOSE,
		CANCEL
	}
	
	protected SemiJoin	owningOperator;
	protected State		state;
	
	/** number of times execute() was called */
	private int			executionCount;

	/**
	 * Creates a ExecutionStrategy instance.
	 * @param pOwningOperator the SemiJoin operator
	 */
	protected ExecutionStrategy(SemiJoin pOwningOperator)
	{
		owningOperator= pOwningOperator;
		// Starts in OPEN; subclasses such as MultiValueBindAccessStrategy overwrite this in their
		// own constructors.
		state= State.OPEN;
		executionCount= 0;
	}

	/**
	 * Performs any preparations needed for execution the facts source, e.g.
	 * apply parameters and predicates.
	 * @param pBindingParm the binding parameter containing all data to be excuted
	 * @throws LeSelectException is an exception has occurred
	 */
	public void execute(BindingParameter pBindingParm) throws LeSelectException
	{
		// The count is taken before the subclass runs, so a failing execution is still counted.
		executionCount++ ;
		executeInternal(pBindingParm);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.executor.ModuleIterator#open()
	 */
	public void open() throws LeSelectException
	{
		// The subclass hook runs first; if it throws, state stays unchanged and is not moved to
		// NEXT.
		openInternal();
		state= State.NEXT;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.executor.ModuleIterator#cancel()
	 */
	public void cancel()
	{
		cancelInternal();
		state= State.CANCEL;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.executor.ModuleIterator#close()
	 */
	public final void close()
	{
		// close() is final, so subclasses customize it only through closeInternal(), and the state
		// always ends as CLOSE even if that hook set something else.
		closeInternal();
		state= State.CLOSE;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.executor.ModuleIterator#next(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[])
	 */
	public boolean next(ValueHolder[] pValues) throws LeSelectException
	{
		// No state check is made here; the order of open/execute/next is left to the caller.
		return nextInternal(pValues);
	}

	
	/**
	 * Performs any preparations needed for execution the facts source, e.g.
	 * apply parameters and predicates.
	 * @param pBindingParameter the binding parameter containing all data to be excuted
	 * @throws LeSelectException is an exception has occured
	 */
	protected abstract void executeInternal(BindingParameter pBindingParameter) throws LeSelectException;
	
	/**
	 * Processes the first request on the result set. This method is called once, before
	 * any other request is made. The caller should execute the SemiJoin's facts subtree
	 * within this method.
	 * @throws LeSelectException if an exception has occured
	 */
	protected abstract void openInternal() throws LeSelectException;

	/** 
	 * Closes the result set. Subsequent attempts to retrieve a row or send a
	 * parameter value will fail after calling this method.
	 */
	protected abstract void closeInternal();

	/** 
	 * Causes the query executing on the facts source to abort.
	 */
	protected abstract void cancelInternal();

	/**
     * Retrieves the next row and returns in values associated array of VariableValue nodes.
     * A false return code indicates that no more rows are available.
	 * @param pValues the associated array of value holders
	 * @return the next row and returns in values associated array of VariableValue nodes
	 * @throws LeSelectException if an exception has occurred
	 */
	protected abstract boolean nextInternal(ValueHolder[] pValues) throws LeSelectException;

	/**
	 * Returns the type of this ExecutionStrategy.
	 * @return the type of this ExecutionStrategy.
	 * @see com.torvevia.datafederator.server.engine.common.SemiJoinStrategy
	 */
	public abstract SemiJoinStrategy getType();
	
}
