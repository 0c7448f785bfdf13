/*
 * Builds a plan node that joins one fact input against several dimension inputs, each through its
 * own list of key column pairs, and keeps a projection of the fact columns. The constructors check
 * that dims and both key arrays line up, and close every child before throwing if they do not.
 * genPlan turns each dimension into an executable plan and then the fact. It passes them, with the
 * keys, collation, strategies and limits, to the factory. toString prints the same tree in a
 * readable form.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.ExecutableNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

public class OpPartialSemiJoin extends OpNode
{
    OpNode fact;
    OpNode[] dims;
    /**
     * Row i holds the key columns for dims[i]: keyIndexesInFact[i][j] is compared with
     * keyIndexesInDim[i][j], so both rows of a pair must have the same length.
     */
    int[][] keyIndexesInDim;
    int[][] keyIndexesInFact;
    int maxCard;
    int[] columnsToRetain;

    Collation collation;

    private OpType projectedType;
    private SemiJoinStrategy[] strategies;
    private int maxConnectorQuery;
    private int maxValuePerBinding;

    /**
     * Full constructor; the shorter one leaves strategies null, and toString then prints them as
     * empty.
     */
    public OpPartialSemiJoin( OpNode fact, OpNode[] dims, int[][] keyIndexesInFact, int[][] keyIndexesInDim,
	    Collation collationArg, int columns[], SemiJoinStrategy[] strategies, int maxConnectorQuery,
	    int maxValuePerBinding ) throws LeSelectException
    {
	// The short constructor runs the checks first, so fields set after it are only reached when
	// those checks pass.
	this( fact, dims, keyIndexesInFact, keyIndexesInDim, collationArg, columns );
	this.strategies = strategies;
	this.maxConnectorQuery = maxConnectorQuery;
	this.maxValuePerBinding = maxValuePerBinding;
    }

    public OpPartialSemiJoin( OpNode fact, OpNode[] dims, int[][] keyIndexesInFact, int[][] keyIndexesInDim,
	    Collation collationArg, int columns[] ) throws LeSelectException
    {
	TraceLog.S( "Creating OpPartialSemiJoin" );
	this.fact = fact;
	this.dims = dims;
	this.keyIndexesInDim = keyIndexesInDim;
	this.keyIndexesInFact = keyIndexesInFact;
	this.collation = collationArg;
	columnsToRetain = columns;

	// Each dimension needs exactly one key row in each array. The node already holds the fact and
	// all dims here, so close releases them before the exception leaves.
	if ( dims.length != keyIndexesInDim.length || dims.length != keyIndexesInFact.length )
	{
	    close();
	    throw new LeSelectException( "Number of columns does not match in PartialSemiJoin" );
	}
	for ( int i = 0; i < dims.length; i++ )
	{
	    if ( keyIndexesInDim[i].length != keyIndexesInFact[i].length )
	    {
		close();
		throw new LeSelectException( "Number of columns does not match in PartialSemiJoin" );
	    }
	}

	// The output type is derived from the fact input's type alone, projected onto columns; no
	// dimension column enters it.
	projectedType = fact.getType().createProjectedType( columns );
    }

    @Override
    public void close()
    {
	for ( OpNode node : dims )
	{
	    node.close();
	}
	fact.close();
    }

    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
	ExecutableNode[] execDims = new ExecutableNode[dims.length];
	for ( int i = 0; i < execDims.length; i++ )
	{
	    // Each dimension plan is cast to ExecutableNode, so the factory must return an executable
	    // plan for every dimension or a ClassCastException follows.
	    execDims[i] = (ExecutableNode) dims[i].genPlan( qpFactory );
	}

	return qpFactory.genExecutablePartialSemiJoin( fact.genPlan( qpFactory ), execDims, keyIndexesInFact,
		keyIndexesInDim, collation, strategies, maxConnectorQuery, maxValuePerBinding, columnsToRetain );
    }

    public OpType getType()
    {
	return projectedType;
    }

    @Override
    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
	int newIndentation = 2;
	StringBuffer indentStr1 = new StringBuffer();
	for ( int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces-- )
	{
	    indentStr1.append( " " );
	}

	String commaStr = "," + indentStr.toString();

	sb.append( "PartialSemiJoin" );
	sb.append( "(" );
	sb.append( indentStr );
	fact.toString( sb, prefix, indentStr );

	sb.append( commaStr );
	sb.append( "{" );
	sb.append( indentStr );
	for ( int i = 0; i < dims.length; i++ )
	{
	    if ( i > 0 )
	    {
		sb.append( commaStr );
	    }
	    // Key pairs print with r0 for the fact and r1 for the dimension; fact keys {1,3} with dim
	    // keys {0,2} give {r0.c1 = r1.c0 AND r0.c3 = r1.c2}.
	    sb.append( "  (" );
	    dims[i].toString( sb, prefix, indentStr );
	    sb.append( ", {" );
	    for ( int j = 0; j < keyIndexesInFact[i].length; j++ )
	    {
		if ( j > 0 )
		{
		    sb.append( " AND " );
		}
		sb.append( "r0.c" + keyIndexesInFact[i][j] );
		sb.append( " = " );
		sb.append( "r1.c" + keyIndexesInDim[i][j] );
	    }
	    sb.append( "}" );
	    sb.append( ")" );
	}
	sb.append( indentStr );
	sb.append( "}" );
	sb.append( indentStr );

	sb.append( ", {" );
	// A null strategies array prints as {}. After the short constructor the two int limits keep
	// their default 0 and print as ", 0, 0".
	for ( int i = 0; strategies != null && i < strategies.length; i++ )
	{
	    if ( i > 0 )
	    {
		sb.append( ", " );
	    }
	    sb.append( strategies[i].toString() );
	}
	sb.append( "}" );

	sb.append( ", " + maxConnectorQuery );
	sb.append( ", " + maxValuePerBinding );

	appendColumnsToRetain( sb, ",\n", columnsToRetain );
	sb.append( ")" );
    }

}
