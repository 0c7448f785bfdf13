/*
 * Represents a native SQL query sent to one Source, serving at the same time as a node of the
 * query tree and as a table. The public constructor takes the declared column list and stamps each
 * column with a QualifiedName built from the alias. It then copies each column's name, scale, size
 * and type into a NativeQueryMetaData sized to the column count; getMetaData and getTableMetaData
 * both return that one object. duplicate builds a node on a possibly new context that shares the
 * metadata object and the parameter list. toIndentedString renders the alias, source name, SQL
 * text and parameters for plan output.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.Source;

import java.util.ArrayList;
import java.util.List;

public final class NativeQuery implements QueryNode, QueryTable
{
    private String nativeQueryString;
    private NativeQueryMetaData metadata;
    private Source source;
    private String alias;
    private QueryContext context;
    private List<Constant> parameters;
    /**
     * Caching flag, false by default; duplicate does not carry it over to the copy.
     */
    private boolean cached = false;
    
    private QualifiedName qualifiedName;

    /**
     * Build the NativeQueryNode from the parsing stage
     */
    public NativeQuery(String alias, Source source, QueryContext session,
  	                   String nativeQueryString, List<ColumnMetaData> metadata,
  	                   List<Constant> parameters)
    {
        this.alias = alias;
        this.context = session;
        this.nativeQueryString = nativeQueryString;
        this.source = source;
        this.parameters = parameters;

        // The metadata is named after the alias and has one slot per declared column.
        this.metadata = new NativeQueryMetaData(alias, metadata.size());

        for (int i = 0; i < metadata.size(); i++)
        {

            ColumnMetaData columnMetaData = metadata.get(i);

            // A new QualifiedName is built for each column, so the field ends up holding the last
            // one; with an empty column list it stays null, whereas the copy constructor always
            // sets it.
            this.qualifiedName = new QualifiedName(alias);
            // This changes the caller's ColumnMetaData objects, which are then stored in the
            // metadata as the same instances.
            columnMetaData.setTable(this.qualifiedName);
            columnMetaData.setTableFrom(this.qualifiedName);

            this.metadata.setColumnMetaData(metadata.get(i), i);
            this.metadata.setColumnName(i, metadata.get(i).getName());
            this.metadata.setColumnScale(i, metadata.get(i).getScale());
            this.metadata.setColumnSize(i, metadata.get(i).getSize());
            this.metadata.setColumnType(i, metadata.get(i).getType());
        }
    }

    /**
     * Build a copy of the NativeQueryNode
     */
    private NativeQuery(String alias, Source source, QueryContext context,
  	                    String nativeQueryString, NativeQueryMetaData metadata)
    {
        super();
        this.alias = alias;
        this.context = context;
        this.nativeQueryString = nativeQueryString;
        // The copy shares the same metadata object; parameters are not set here, the
        // caller of this constructor sets them on the copy.
        this.metadata = metadata;
        this.source = source;
        this.qualifiedName = new QualifiedName(alias);
    }

    /**
     * Returns the native SQL string
     * 
     * @return the native query string
     */
    public String getNativeQueryString()
    {
        return this.nativeQueryString;
    }

    public QueryNodeMetadata getMetaData()
    {
        return this.metadata;
    }

    public void addTables(ArrayList list)
    {
        list.add(this);

    }

    public void close()
    {
    // Nothing to release
    }

    public boolean containsNonDeterministicFunctions()
    {
        // There is only the NativeQuery node so there is no way of
        // executing some function into the NativeQuery
        return false;
    }

    public NativeQuery duplicate(QueryContext newContext)
    {
        NativeQuery newQuery = null;
        // A null context means the copy keeps this node's context.
        if (newContext == null)
        {
            newQuery = new NativeQuery(this.alias, this.source, this.context,
            this.nativeQueryString, this.metadata);
        }
        else
        {
            newQuery = new NativeQuery(this.alias, this.source, newContext,
            this.nativeQueryString, this.metadata);
        }
        // Parameters are assigned by reference, so the original and the copy see the same list.
        newQuery.parameters = this.parameters;

        return newQuery;
    }

    public String getAlias()
    {
        return this.alias;
    }

    public void setAlias(String alias)
    {
        // Only the alias field changes; the metadata name and qualifiedName keep the alias given
        // at construction.
        this.alias = alias;
    }

    public int getType()
    {
        // native table
        return QueryNode.NATIVE_QUERY;
    }

    public boolean isCached()
    {
        return cached;
    }

    public void setCached(boolean isCached)
    {
        this.cached = isCached;
    }

    public String toIndentedString(String prefix)
    {
        StringBuilder result = new StringBuilder(prefix);

        result.append("NATIVE ");
        result.append(this.alias);
        result.append(" (DS(");
        result.append(this.source.getName());
        result.append("), SQL(");
        result.append(this.nativeQueryString);
        result.append(")");
        // With alias q and two parameters the output reads NATIVE q (DS(name), SQL(text),
        // PARAMS(p1, p2)), each parameter printed through Constant.toString; a null or empty list
        // leaves out the PARAMS part.
        if (this.parameters != null && this.parameters.size() > 0)
        {
            result.append(", PARAMS(");
            result.append(this.parameters.get(0));
            for (int i = 1; i < this.parameters.size(); i++)
            {
                result.append(", ");
                result.append(this.parameters.get(i));
            }
            result.append(")");
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Returns the alias of the data table
     * 
     * @return Table alias
     */
    public String getName()
    {
        return alias;
    }

    /**
     * Returns the metadata of the data table
     * 
     * @return Table metadata
     */
    public TableMetaData getTableMetaData()
    {
        // Same object as getMetaData, since NativeQueryMetaData serves as both kinds of metadata.
        return metadata;
    }

    public boolean isVirtual()
    {
        return false;
    }

    public Source getSource()
    {
        return source;
    }
    
    public QualifiedName getQualifiedName()
    {
        return this.qualifiedName;
    }
    
    public List<Constant> getParameters()
    {
    	return this.parameters;
    }
}
