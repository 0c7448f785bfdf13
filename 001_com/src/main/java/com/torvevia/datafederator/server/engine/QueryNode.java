package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.common.QueryContext;

import java.util.ArrayList;

/**
 * QueryNodes represent tables in a query, and are combined together as queries are parsed.
 * A Query is normally a tree of QueryNodes, that can be used by the optimizer and by the executor.
 * The leaves of that tree are QueryTables, that must have a RowSet candidate name (IE table name in wrapper).
 */
public interface QueryNode {
    /**
     * Values returned by getType; each node kind has its own code, and code may depend on these
     * numbers.
     */
    public static final int TABLE = 1;
    public static final int VIEW = 2;
    public static final int QUERY = 3;
    public static final int SET = 4;
    public static final int OUTERJOIN = 5;
    /**
     * Codes run from 1 to 6 without gaps; a new kind needs a new distinct value.
     */
    public static final int NATIVE_QUERY = 6;

    /**
     * Must be redefined by each class of QueryNode. Used to compare two instances a QueryNode.
     * @param o another query node
     * @return true when both nodes are "equal"
     */
    @Override
    public boolean equals(Object o);

    /**
     * Close any resources held by that QueryNode.
     */
    public void close();

    /**
     * Returns the type of the QueryNode.
     * @return one of these values : TABLE, VIEW, QUERY, SET, OUTERJOIN, NATIVE_QUERY
     */
    public int getType();

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode();

    /**
     * Getter for alias.
     * @return alias
     */
    public String getAlias();

    /**
     * Setter for alias.
     * @param alias new value
     */
    public void setAlias(String alias);

    /**
     * Gets meta data of this query node.
     * @return the node's metadata
     */
    public QueryNodeMetadata getMetaData();

    /**
     * Duplicates this query node.
     * @param context the query context
     * @return the copy
     */
    public QueryNode duplicate(QueryContext context);

    /**
     * @return true if this node contains non-deterministic functions
     */
    public boolean containsNonDeterministicFunctions();

    /**
     * For debug.
     * @param strBuffer ArrayList in which tables are added.
     */
    public void addTables(ArrayList strBuffer);

    /**
     * For debug: tree indented sql query output
     * @param indent
     * @return indented output
     */
    public java.lang.String toIndentedString(java.lang.String indent);

    /**
     * For Debug: unindented sql query output.
     * @return unindented String
     */
    @Override
    public java.lang.String toString();

    /**
     * Cache related information.
     * @return a getter
     */
    public boolean isCached();

    /**
     * Cache related information.
     * @param cached new value
     */
    public void setCached(boolean cached);
}
