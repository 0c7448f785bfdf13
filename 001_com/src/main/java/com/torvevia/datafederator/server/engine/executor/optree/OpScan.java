/*
 * Leaf node that scans a source table. The constructor reads the table's metadata and builds a
 * type for all of its columns, each tagged with the table name. It then projects that type onto
 * the retained columns. genPlan rereads the source-qualified name, size and scale of every table
 * column from the stored metadata. It passes them, with the full column types and the retained
 * index list, to the factory, which builds a submitable scan.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.analyser.TableMetaDataImpl;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.util.Util;

public class OpScan extends OpNode
{
    private int[] columnsToRetain;
    private QualifiedName qualifiedTableName;

    private OpType type;
    /**
     * Type of every table column in table order; type is its projection onto columnsToRetain.
     */
    private OpType plainType;
    private TableMetaData tableMeta;

    OpScan( ServerQueryContext queryContext, QualifiedName qualifiedTableName, int[] columnsToRetain )
	    throws LeSelectException
    {
	this.columnsToRetain = columnsToRetain;

	this.qualifiedTableName = qualifiedTableName;

	// The metadata object is kept, so genPlan describes the same table that the types here were
	// built from.
	TableMetaData metaData = new TableMetaDataImpl( qualifiedTableName, queryContext.getQuerySession() );
	this.tableMeta = metaData;

	int cCount = metaData.getColumnCount();

	this.plainType = new OpType( cCount );
	for ( int i = 0; i < cCount; i++ )
	{
	    // Each column records its table, so the projected type can later report which table a
	    // result column came from.
	    this.plainType.set( i, metaData.getColumnType( i ), metaData.getColumnSize( i ), metaData.getColumnScale( i ),
		    qualifiedTableName );
	}

	this.type = plainType.createProjectedType( columnsToRetain );
    }

    public OpType getType()
    {
	return type;
    }

    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
	int cCount = tableMeta.getColumnCount();
	String[] columnNames = new String[cCount];
	int[] columnSizes = new int[cCount];
	int[] columnScales = new int[cCount];
	for ( int i = 0; i < cCount; i++ )
	{
	    columnNames[i] = tableMeta.getSourceQualifiedColumnName( i );
	    columnSizes[i] = tableMeta.getColumnSize( i );
	    columnScales[i] = tableMeta.getColumnScale( i );
	}

	// All table columns are described even when only some are retained; columnsToRetain tells the
	// factory which ones to keep.
	return qpFactory.genSubmitableScan( tableMeta, columnNames, this.plainType.getAllTypes(), columnSizes,
		columnScales, columnsToRetain );
    }

    public void close()
    {
	// nothing
    }

    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
	sb.append( prefix + "scan(" );
	sb.append( "\"" );
	// Each name part is escaped and double-quoted, giving scan("c"."s"."t") followed by the
	// retained columns and a closing parenthesis.
	sb.append( Util.doEscapeDoubleQuoted( qualifiedTableName.getCatalog() ) );
	sb.append( "\"." );
	sb.append( "\"" );
	sb.append( Util.doEscapeDoubleQuoted( qualifiedTableName.getSchema() ) );
	sb.append( "\"." );
	sb.append( "\"" );
	sb.append( Util.doEscapeDoubleQuoted( qualifiedTableName.getTable() ) );
	sb.append( "\")" );
	appendColumnsToRetain( sb, ", ", columnsToRetain );
	sb.append( ")" );
    }
}
