/*
 * Exposes a node's result as a ResultType by pairing caller-supplied column names with the node's
 * OpType. Names answer getColumnName and getColumnCount, while type, table, size, display size,
 * precision and scale queries go to the OpType captured at construction.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

public class OpResultType implements ResultType
{
    private String[] columnNames;
    private OpType type;

    public OpResultType( OpNode opNode, String[] columnNames ) throws LeSelectException
    {
	super();
	this.columnNames = columnNames;

	TraceLog.S( "Column names:" );
	for ( int x = 0; x < columnNames.length; x++ )
	{
	    TraceLog.S( "    " + columnNames[x] );
	}

	// Fewer names than columns is rejected as an internal error, while extra names are allowed.
	// For example, 3 names for a 2-column type pass, and toString then prints the third name with
	// !UNKNOWN TYPE!.
	if ( opNode.getType().getColumnCount() > columnNames.length )
	{
	    throw new LeSelectInternalException( "Internal error: " + columnNames.length + " names for "
		    + opNode.getType().getColumnCount() + "columns" );
	}

	this.type = opNode.getType();
    }

    public int getColumnCount()
    {
	// The count follows the names, which may exceed the type's column count.
	return columnNames.length;
    }

    public int getColumnType( int c )
    {
	return type.getColumnType( c );
    }

    public String getColumnName( int c )
    {
	return columnNames[c];
    }

    public QualifiedName getColumnTable( int c )
    {
	return type.getColumnTable( c );
    }

    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append( "(" );
	for ( int i = 0; i < columnNames.length; i++ )
	{
	    if ( i > 0 )
	    {
		sb.append( ", " );
	    }
	    sb.append( columnNames[i] );
	    sb.append( " " );
	    try
	    {
		// Indexes past the type's column count, and types the JDBC helper cannot name, print as
		// !UNKNOWN TYPE! instead of failing the whole string.
		sb.append( i < type.getColumnCount() ? LSJdbcHelper.wrapperTypeName( type.getColumnType( i ) ) : "!UNKNOWN TYPE!" );
	    }
	    catch ( LeSelectException e )
	    {
		TraceLog.S( e.getMessage() );
		sb.append( "!UNKNOWN TYPE!" );
	    }
	}
	sb.append( ")" );
	return sb.toString();
    }

    public int getColumnSize( int c )
    {
	return type.getColumnSize( c );
    }

    public int getColumnDisplaySize( int c )
    {
	return type.getColumnDisplaySize( c );
    }

    public int getPrecision( int c )
    {
	return type.getPrecision( c );
    }

    public int getScale( int c )
    {
	return type.getScale( c );
    }

}
