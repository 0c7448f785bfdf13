/*
 * Builds a set operation node over a list of child nodes and works out a common result type column
 * by column. The main constructor checks that all children have the same column count and
 * compatible types, widening size and scale to fit every input. It then projects the result onto
 * the retained columns. The second constructor adds sort columns, their directions and collations,
 * which switch genPlan to the ordered factory methods. genPlan generates every child's plan first,
 * then picks a submitable or executable operator.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.analyser.SetOperationNodeImpl;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

public class OpSet extends OpNode
{
    private OpType projectedType;
    private OpNode[] children;
    private boolean isSubmitable;
    private int[] resultTypes;
    private Collation[] resultCollations;
    private int[] columns;
    private boolean isParallel;
    /**
     * Operation code compared with the SetOperationNode constants; -1 until the constructor sets
     * it.
     */
    private int operatorType = -1;
    /**
     * Non-null only when built by the ordered constructor; columnsOrder[i] true means ascending
     * order on column columnsIndex[i].
     */
    private int[] columnsIndex = null;
    private boolean[] columnsOrder = null;

    public OpSet( OpNode[] inputs, int setType, boolean isParallel, boolean isSubmitable, int[] columns )
	    throws LeSelectException
    {
	TraceLog.S( "Creating OpUnion" );
	children = inputs;
	this.isSubmitable = isSubmitable;
	this.columns = columns;

	operatorType = setType;
	this.isParallel = isParallel;

	// inputs needs at least one element; the first child's column count is the one every other
	// child must match.
	int cCount = inputs[0].getType().getColumnCount();

	// Check column count
	for ( int k = 1; k < inputs.length; k++ )
	{
	    if ( cCount != inputs[k].getType().getColumnCount() )
	    {
		close();
		throw new LeSelectException(
			"Number of columns does not match in " + SetOperationNodeImpl.getOperationString( operatorType ) );
	    }
	}

	OpType type = new OpType( cCount );
	resultTypes = new int[cCount];

	for ( int i = 0; i < cCount; i++ )
	{
	    OpType opType = inputs[0].getType();
	    int resultType = opType.getColumnType( i );
	    int maxSize = opType.getColumnSize( i );
	    int scaleForMaxSize = opType.getScale( i );
	    int maxScale = opType.getScale( i );
	    for ( int k = 1; k < inputs.length; k++ )
	    {
		OpType kType = inputs[k].getType();
		resultType = TypeCheck.setOperationTypeConversion( resultType, kType.getColumnType( i ) );
		if ( resultType == -1 )
		{
		    // Children are closed before the type mismatch is reported; the column number in the
		    // message counts from 1.
		    close();
		    throw new LeSelectException(
			    "Datatype mismatch in " + SetOperationNodeImpl.getOperationString( operatorType )
				    + ", column " + ( i + 1 ) );
		}
		int size = kType.getColumnSize( i );
		int scale = kType.getScale( i );
		// Size follows the widest input, scaleForMaxSize remembers that input's scale, and
		// maxScale tracks the largest scale seen in any input.
		if ( size > maxSize )
		{
		    maxSize = size;
		    scaleForMaxSize = scale;
		}
		if ( scale > maxScale )
		{
		    maxScale = scale;
		}
	    }
	    // widen the size so the largest scale still fits
	    if ( resultType == WrapperTypes.DECIMAL && maxScale > scaleForMaxSize )
	    {
		// For example, DECIMAL inputs of size 10 scale 2 and size 8 scale 5 give maxSize 10,
		// scaleForMaxSize 2 and maxScale 5, so the size grows by 3 to 13.
		maxSize += maxScale - scaleForMaxSize;
	    }
	    // resultTypes keeps the unprojected type of each column for the executable union and
	    // ordered operators.
	    resultTypes[i] = resultType;
	    type.set( i, resultType, maxSize, maxScale, null );
	}
	projectedType = type.createProjectedType( columns );
    }

    public OpSet( OpNode[] inputs, Collation[] collations, int setType, boolean isSubmitable, int[] columns,
	    int[] indexColumns, boolean[] orderColumns ) throws LeSelectException
    {
	// The ordered form always passes isParallel as true.
	this( inputs, setType, true, isSubmitable, columns );
	columnsIndex = indexColumns;
	columnsOrder = orderColumns;
	resultCollations = collations;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.optree.OpNode#getType()
     */
    public OpType getType()
    {
	return projectedType;
    }

    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
	QueryPlan plans[] = new QueryPlan[children.length];
	for ( int i = 0; i < children.length; i++ )
	{
	    plans[i] = children[i].genPlan( qpFactory );
	}
	if ( isSubmitable )
	{
	    // Sort columns select the ordered variant in both the submitable and executable branches.
	    if ( columnsIndex != null )
	    {
		return qpFactory.genSubmitableOrderedSetOperator( plans, operatorType, columnsIndex, columnsOrder,
			columns );
	    }
	    else
	    {
		return qpFactory.genSubmitableSetOperator( plans, operatorType, isParallel, columns );
	    }
	}
	else
	{
	    if ( columnsIndex != null )
	    {
		return qpFactory.genExecutableOrderedSet( operatorType, plans, columnsIndex, columnsOrder, resultTypes,
			resultCollations, columns );
	    }
	    else
	    {
		// Without sort columns, only UNION_ALL has an executable form; every other operation fails
		// when the plan is generated.
		switch ( operatorType )
		{
		    case SetOperationNode.UNION_ALL:
			return qpFactory.genExecutableUnion( plans, isParallel, resultTypes, columns );
		    default:
			throw new LeSelectException( "Executable "
				+ SetOperationNodeImpl.getOperationString( operatorType ) + " is not yet implemented" );
		}
	    }
	}
    }

    public void close()
    {
	// Closes each child in order; the node owns all of them.
	for ( int i = 0; i < children.length; i++ )
	{
	    children[i].close();
	}
    }

    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
	String indentedPrefix = prefix + indentStr;
	sb.append( prefix );
	switch ( operatorType )
	{
	    case SetOperationNode.UNION_ALL:
		if ( isParallel )
		{
		    sb.append( "p_union_all(\n" );
		}
		else
		{
		    sb.append( "union_all(\n" );
		}
		break;
	    case SetOperationNode.UNION_DISTINCT:
		sb.append( "union_distinct(\n" );
		break;
	    case SetOperationNode.INTERSECT_ALL:
		sb.append( "intersect_all(\n" );
		break;
	    case SetOperationNode.INTERSECT_DISTINCT:
		sb.append( "intersect_distinct(\n" );
		break;
	    case SetOperationNode.EXCEPT_ALL:
		sb.append( "except_all(\n" );
		break;
	    case SetOperationNode.EXCEPT_DISTINCT:
		sb.append( "except_distinct(\n" );
		break;
	    // Unknown codes print no operator name, and the children still follow.
	    default:
	}
	for ( int i = 0; i < children.length; i++ )
	{
	    children[i].toString( sb, indentedPrefix, indentStr );
	    if ( i < children.length - 1 )
	    {
		sb.append( ",\n" );
	    }
	}
	// Sort columns print straight after the last child with no separator, for example c0 ASC AND
	// c2 DESC.
	if ( columnsIndex != null )
	{
	    sb.append( indentedPrefix );
	    appendColumnsIndex( sb );
	}
	appendColumnsToRetain( sb, ",\n" + indentedPrefix, columns );
	sb.append( "\n" + prefix + ")" );
    }

    /**
     * Appends a string describing columnsIndex and the sort order of each column.
     * 
     * @param sb the buffer to append to.
     */
    private void appendColumnsIndex( StringBuffer sb )
    {
	for ( int i = 0; i < columnsIndex.length; i++ )
	{
	    sb.append( "c" );
	    sb.append( columnsIndex[i] );
	    sb.append( " " );
	    if ( columnsOrder[i] )
	    {
		sb.append( "ASC" );
	    }
	    else
	    {
		sb.append( "DESC" );
	    }
	    if ( i < columnsIndex.length - 1 )
	    {
		sb.append( " AND " );
	    }

	}
    }
}
