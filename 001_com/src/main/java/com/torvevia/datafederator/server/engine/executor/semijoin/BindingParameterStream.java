/*
 * Serves binding rows for the semi join straight from the dimension nodes instead of from a
 * buffer. A caller picks a dimension with setCurrentDimension, then alternates hasNext and next:
 * hasNext moves that node to its next row, and next copies the node's current output values into
 * new holders.
 */
package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.executor.ExecutableNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/** -----------------------------------------------------------------------------------
 * This class represents a binding parameter object based on streaming.

 */
public class BindingParameterStream implements BindingParameter
{

	private ExecutableNode[]	dimensions;
	private int[]				variableCounts;
	private int					currentDimensionIndex;

	/**
	 * Creates a BindingParameterStream instance.
	 * @param pDimensions dimensions from which values are read
	 * @throws LeSelectException if an exception has occurred
	 */
	public BindingParameterStream(ExecutableNode[] pDimensions) throws LeSelectException
	{
		dimensions= pDimensions;
		// Counts cover every output variable of each node, not only join keys, and are taken once
		// here.
		variableCounts= new int[pDimensions.length];
		for (int i= 0; i < pDimensions.length; i++ )
		{
			variableCounts[i]= pDimensions[i].getOutputVariables().length;
		}
	}

	public int getVariableCount(int pIndex)
	{
		return variableCounts[pIndex];
	}

	public int getDimensionCount()
	{
		return dimensions.length;
	}

	public void setCurrentDimension(int pIndex) throws LeSelectException
	{
		// No row position is kept, so switching back to a dimension resumes wherever its node
		// stands.
		currentDimensionIndex= pIndex;
	}

	public boolean hasNext() throws LeSelectException
	{
		// Each call consumes a row, so calling it twice before next skips one.
		return dimensions[currentDimensionIndex].next();
	}

	public ValueHolder[] next() throws LeSelectException
	{
		ValueHolder[] variables= new ValueHolder[variableCounts[currentDimensionIndex]];
		for (int i= 0; i < variables.length; i++ )
		{
			variables[i]= dimensions[currentDimensionIndex].getOutputVariables()[i].createHolder();
			variables[i].setFrom(dimensions[currentDimensionIndex].getOutputVariables()[i]);
		}
		return variables;
	}

}
