package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.executor.BlockingNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/** -----------------------------------------------------------------------------------
 * Provides tools to create a BindingParameter instance. Also selects the
 * binding mode for dimensions according to the maximum number of values per binding.
 * There are three modes to read a dimension :
 * 	- <strong>ZERO</strong> : no values read from dimension (empty dimension)
 * 	- <strong>BUFFERED</strong> : occurrences of dimension read are buffered
 * 	- <strong>STREAM</strong> : occurrences of dimension are read as streamed
 * 
 * The buffer based mode requires to allocate the maximum buffer size.

 * 
 */
public class BindingParameterManager
{

	/** this constant represents a dimension with 0 occurrence */
	public static final int		ZERO		= 0;
	/** this constant indicates that a threshold has not been set */
	public static final int		UNBOUND		= 0x7FFFFFFF;

	private BlockingNode[]		dimensions;
	private int[]				index;
	private int[]				cardinalities;
	private ValueHolder[][][]	columns;
	private BindingParameter	parameters;
	private int[][]				dimensionJoinKeyIndexes;
	private int					maxValuePerBinding;
	private boolean				hasMore;

	/**
	 * Creates a BindingParameterManager instance.
	 * @param pDimensions the dimensions to read data
	 * @param pDimensionJoinKeyIndexes join keys per dimension index
	 * @param pMaxValuePerBinding the maximum of values to read per dimension
	 * @throws LeSelectException if an exception has occurred
	 */
	public BindingParameterManager(BlockingNode[] pDimensions, int[][] pDimensionJoinKeyIndexes, int pMaxValuePerBinding) throws LeSelectException
	{
		dimensions= pDimensions;
		dimensionJoinKeyIndexes= pDimensionJoinKeyIndexes;
		maxValuePerBinding= pMaxValuePerBinding;
		hasMore= true;

		// UNBOUND is Integer.MAX_VALUE and marks "no threshold"; allocating a buffer of that size
		// is not possible, so rows are streamed instead.
		if (maxValuePerBinding==UNBOUND)
		{
			// if dimension count of occurrence is unbound then use streaming mode
			parameters= new BindingParameterStream(dimensions);
		}
		else if (maxValuePerBinding==ZERO)
		{
			// no occurrence of dimension, there is nothing to do here
			parameters= null;
		}
		else
		{
			// maxValuePerBinding is bounded so use buffer mode
			cardinalities= new int[dimensions.length];
			index= new int[dimensions.length];
			columns= new ValueHolder[dimensions.length][][];
			for (int i= 0; i < dimensions.length; i++)
			{
				// Preallocates maxValuePerBinding rows per dimension, each sized to that
				// dimension's join-key count; memory grows as dimensions × max × keys.
				columns[i]= new ValueHolder[maxValuePerBinding][dimensionJoinKeyIndexes[i].length];
			}
			parameters= new BindingParameterBuffer(columns, cardinalities);
			for (int i= 0; i < dimensions.length; i++)
			{
				for (int j= 0; j < maxValuePerBinding; j++)
				{
					// index is advanced once per preallocated row here and again per row read; no
					// code in this class reads it.
					index[i]++ ;
					for (int k= 0; k < dimensionJoinKeyIndexes[i].length; k++)
					{
						columns[i][j][k]= dimensions[i].getOutputVariables()[dimensionJoinKeyIndexes[i][k]].createHolder();
					}
				}
			}
		}
	}

	/**
	 * Returns the next binding parameter instance. There are streaming based mode
	 * and buffer based mode.
	 * @return the next binding parameter instance
	 * @throws LeSelectException if an exception occurs
	 */
	public BindingParameter getBindingParameter() throws LeSelectException
	{
		// quit if everything has been read
		if (!hasMore)
		{
			return null;
		}
		// distinguish streaming based mode and buffer based mode
		if (maxValuePerBinding==UNBOUND || maxValuePerBinding==ZERO)
		{
			// Streaming and empty modes hand out their single parameter object only once; the next
			// call returns null.
			hasMore= false;
			return parameters;
		}
		else
		{
			// Works like an odometer: the last dimension is refilled on every call, and an earlier
			// dimension is refilled only once a later one has been exhausted and rewound.
			for (int i= index.length - 1; i >= 0; i-- )
			{
				if (cardinalities[i]==0 || i==index.length - 1)
				{
					int cardinality= read(i);
					if (cardinality==0)
					{
						// When dimension 0 has no more rows, every combination has been produced
						// and the manager stops.
						if (i==0)
						{
							hasMore= false;
							return null;
						}
						else
						{
							// An exhausted inner dimension is rewound and refilled from its start,
							// and zeroing the previous dimension's cardinality forces that
							// dimension to advance on the next loop step.
							dimensions[i].rewind();
							read(i);
							cardinalities[i - 1]= 0;
						}
					}
				}
			}
			return parameters;
		}
	}

	/**
	 * Reads the next valid rows that it copies into the binding parameter buffer for the dimension specified by the parameter
	 * @param pDimension the dimension source to read to
	 * @return an int corresponding to the number of rows effectively read
	 * @throws LeSelectException if an exception occurs
	 */
	private int read(int pDimension) throws LeSelectException
	{
		// Cardinality is reset first so a buffer with no new rows reports 0, even though earlier
		// values stay in the holders.
		cardinalities[pDimension]= 0;
		int i;
		try
		{
			// The loop always runs maxValuePerBinding times; once next() returns false, later
			// iterations call next() again without copying anything.
			for (i= 0; i < maxValuePerBinding; i++ )
			{
				boolean hasNext= dimensions[pDimension].next();
				if (hasNext)
				{
					index[pDimension]++ ;
					cardinalities[pDimension]++ ;
					for (int j= 0; j < dimensionJoinKeyIndexes[pDimension].length; j++ )
					{
						// Values are copied into the preallocated holders rather than replaced, so
						// the arrays passed to BindingParameterBuffer stay valid.
						columns[pDimension][i][j].setFrom(dimensions[pDimension].getOutputVariables()[dimensionJoinKeyIndexes[pDimension][j]]);
					}
				}
			}

		}
		catch (LeSelectException e)
		{
			// A read error is logged and propagated to the caller.
			TraceLog.Warning(e.getMessage());
			cardinalities[pDimension]= 0;
			throw e;
		}
		return cardinalities[pDimension];
	}

}
