package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/** -----------------------------------------------------------------------------------
 * This class represents binding buffer parameter.

 */
public class BindingParameterBuffer implements BindingParameter
{

	private ValueHolder[][][]			buffer;
	private int[]						cardinalities;
	private int							currentDimensionIndex;
	private int							currentRowIndex;

	/**
	 * Creates a BindingParameterBuffer instance.
	 * @param pBuffer buffer containing binding values and assigned dimension to
	 * @param pCardinality contains for each dimension the number of valid rows effectively written in binding parameter
	 */
	public BindingParameterBuffer(ValueHolder[][][] pBuffer, int[] pCardinality)
	{
		buffer= pBuffer;
		cardinalities= pCardinality;
	}

	public int getDimensionCount()
	{
		return buffer.length;
	}

	public int getVariableCount(int pIndex)
	{
		// Reads row 0 of the dimension, so every dimension buffer must hold at least one row even
		// when its cardinality is zero.
		return buffer[pIndex][0].length;
	}

	public ValueHolder[] next()
	{
		// Pre-increments from -1, so the first call after setCurrentDimension returns row 0;
		// callers must check hasNext() first, because nothing here guards the bound.
		return buffer[currentDimensionIndex][++currentRowIndex];
	}

	public boolean hasNext() throws LeSelectException
	{
		// Only the first cardinalities[d] rows are valid; rows beyond that may hold stale values
		// from an earlier read.
		return (currentRowIndex + 1 < cardinalities[currentDimensionIndex]);
	}

	public void setCurrentDimension(int pIndex)
	{
		currentDimensionIndex= pIndex;
		// -1 means "before the first row", so hasNext() reports a row only when the cardinality is
		// at least 1.
		currentRowIndex= -1;
	}
}
