/*
 * Builds the analyser's node for one table named in a query. The public constructor asks the
 * context's metadata provider for the table's metadata and source. It then fills a query-node
 * metadata holder with one column entry per table column, each tagged with the table's qualified
 * name. Later steps read the column entries through getMetaData, the raw table metadata through
 * getTableMetaData and the source through getSource. duplicate copies the node through the private
 * constructor, which takes the objects already built instead of asking the provider again.
 * isVirtual stays false for tables made by the public constructor.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.MetadataProvider;
import com.torvevia.datafederator.server.metadata.Source;

import java.util.ArrayList;

/**
 * Represents a reference to a table in a query context.
 */
public class TableImpl implements QueryTable {

	/**
	 * The table alias.
	 */
	private String alias = null;
	
	/**
	 * The qualified name of the table.
	 */
	private QualifiedName qualifiedName;

	/**
	 * The source describe this table.
	 */
	private Source source;
	
	/**
	 * The table metadata.
	 */
	private TableMetaData tableMetaData = null;

	/**
	 * The table metadata implementation.
	 */
	private QueryNodeMetadata queryMetaData = null;

	/**
	 * Indicates if the table is virtual or not.
	 */
	private boolean isVirtual;

	/**
	 * Creates a table reference.
	 * 
	 * @param name
	 *            The qualified name of table.
	 * @param queryContext
	 *            The query context.
	 * @param aliasName
	 *            The table alias.
	 * @throws AnalyserException
	 *             If it is impossible to create the table reference.
	 */
	public TableImpl(QualifiedName name, QueryContext queryContext, String aliasName) throws AnalyserException {
		this.qualifiedName = name;
		this.alias = aliasName;

        // A LeSelectException from either lookup is rethrown as an AnalyserException under the
        // REPORTED_EXCEPTION key, carrying the original exception both as message argument and as
        // cause.
        try {
            MetadataProvider metadataProvider = queryContext.getMetadataProvider();
            
            // retrieves the table metadata.
            this.tableMetaData = metadataProvider.getTableMetadata(name);
            this.source = metadataProvider.getSource(name);
        }
        catch (LeSelectException e) {
            AnalyserException x = new AnalyserException("REPORTED_EXCEPTION", new Object[] {e});
            x.initCause(e);
            throw x;
        }
       
		// The holder is sized from the table metadata's column count, so slot i in the loop below
		// matches column i of tableMetaData.
		this.queryMetaData = new QueryNodeMetadataImpl(tableMetaData.getColumnCount());
		
		// A table with no columns is rejected here, before any column entry is built, with its
		// qualified name as the message argument.
		if (this.queryMetaData.getColumnCount() == 0) {
            throw new AnalyserException("TABLE_WITH_NO_COLUMNS", new Object[] { getQualifiedName().toString() });
        }
		
		// Set Input status for the table and its columns.
		this.tableMetaData.getRestrictedAccesses();

		// Each column's name, type, size, scale and input status are copied from the table
		// metadata, and both setTable and setTableFrom receive this table's qualified name; for a
		// three-column table, slots 0, 1 and 2 are filled in that order.
		for (int i = 0; i < this.queryMetaData.getColumnCount(); i++) {
		    ColumnMetaData columnMetaData = new ColumnMetaData(this.tableMetaData.getColumnName(i), this.tableMetaData.getColumnType(i), this.tableMetaData.getColumnSize(i),this.tableMetaData.getColumnScale(i),this.tableMetaData.getColumnInputStatus(i));
		    columnMetaData.setTable(getQualifiedName());
		    columnMetaData.setTableFrom(getQualifiedName());
		    
		    this.queryMetaData.setColumnMetaData(columnMetaData, i);
		}
	}

	/**
	 * Used by duplicate: stores the given objects as they are, with no provider lookup and no
	 * column-count check.
	 */
	private TableImpl(QualifiedName qualifiedName, String aliasName, TableMetaData metaData,
	        QueryNodeMetadata queryMetaData, boolean isVirtual, Source src) {
	    this.qualifiedName = qualifiedName;
	    this.alias = aliasName;
	    this.isVirtual = isVirtual;
	    this.source = src;
	    tableMetaData = metaData;
	    this.queryMetaData = queryMetaData;
	}

    public TableMetaData getTableMetaData() {
		return this.tableMetaData;
	}

    public QueryNodeMetadata getMetaData() {
		return queryMetaData;
	}

    public String getAlias() {
        return alias;
    }
    
    public void setAlias(String aAlias) {
        this.alias = aAlias;
    }
    
    public String getName() {
        return qualifiedName.getName();
    }
    
    /**
     * Both branches build the copy the same way, so the session argument does not change the
     * result, whether null or not. The copy holds references to the same table metadata, metadata
     * holder and source as this node.
     */
    public QueryNode duplicate(QueryContext aSession) {
        if (aSession == null) {
            return new TableImpl(qualifiedName, alias, tableMetaData, queryMetaData, isVirtual, source);
        }
        else {
            return new TableImpl(qualifiedName, alias, tableMetaData, queryMetaData, isVirtual, source);    
        }
    }

    /**
     * Appends this node itself to the caller's list.
     */
    public void addTables(ArrayList tables) {
        tables.add(this);
    }

    public int getType() {
        return 1;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public synchronized void close() {
        // Nothing to do
    }

    /**
     * Writes the indent, then the qualified name, then " ALIAS " and the alias when one is set;
     * with indent "  " and alias t, the text is two spaces, the name and " ALIAS t".
     */
    public String toIndentedString(String indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(indent);
        sb.append(this.qualifiedName.toString());
        if (this.alias != null) {
            sb.append(" ALIAS " + this.alias);
        }
        return sb.toString();
        
    }
    
    public String toString() {
        return toIndentedString("");
    }

    public boolean containsNonDeterministicFunctions() {
        return false;
    }

    public boolean isCached() {
        return false;
    }

    public void setCached(boolean aIsCached) {
    }

    public Source getSource() {
        return source;
    }

    public QualifiedName getQualifiedName() {
        return qualifiedName;
    }
}
