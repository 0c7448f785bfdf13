package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/** -----------------------------------------------------------------------------------
 * This interface must be implemented by binding parameter classes to be used with SemiJoin operators.
 * It represents the data to be sent to the fact source during bind access.

 */
public interface BindingParameter
{

	/**
	 * Returns the number of dimensions for which this binding parameter object is responsible.
	 * @return the number of dimensions managed.

	 */
	int getDimensionCount();

	/**
	 * Returns the number of values to be transmitted for the dimension indicated by the indexed given as parameter.
	 * @param pIndex the dimension index
	 * @return the number of variables on the binding parameter
	 */
	int getVariableCount(int pIndex);

	/**
	 * When calling this on an uninitialized BindingParameter object or on a BindingParameter with another dimension index, 
	 * the current row position is reset. This method must be called before {@link #next()} and {@link #hasNext()} methods.
	 * @param pIndex the current dimension for iteration
	 * @throws LeSelectException if an exception has occurred
	 */
	void setCurrentDimension(int pIndex) throws LeSelectException;

	/**
	 * For the current dimension index, indicates if there is at least another row of binding values. 
	 * @return true if there is another row of binding values, false otherwise
	 * @throws LeSelectException if an exception has occurred
	 */
	boolean hasNext() throws LeSelectException;

	/**
	 * Returns the next row of binding values corresponding to the current dimension.
	 * @return the next row of binding values corresponding to the current dimension.
	 * @throws LeSelectException if an exception has occurred
	 */
	ValueHolder[] next() throws LeSelectException;
}
