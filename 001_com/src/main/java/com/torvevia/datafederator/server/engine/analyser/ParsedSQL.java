package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.parsers.dml.Bookmark;
import com.torvevia.datafederator.server.engine.semantic.FromClauseMetaData;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.Util;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Object that represents a parsed sql query as a fixed tree.
 */
public class ParsedSQL {
    /**
     * Constant used for non-joined queries.
     */
    public static final int NO_JOIN = 0;

    /**
     * Constant used for inner joins.
     */
    public static final int INNER_JOIN = 1;

    /**
     * Constant used for cross joins.
     */
    public static final int CROSS_JOIN = 2;

    /**
     * Constant used for left outer joins.
     */
    public static final int OUTERJOIN_LEFT = 3;

    /**
     * Constant used for right outer joins.
     */
    public static final int OUTERJOIN_RIGHT = 4;

    /**
     * Constant used for full outer joins.
     */
    public static final int OUTERJOIN_FULL = 5;


    /**
     * Flag that shows if this query is natural join or not.
     */
    private boolean naturalJoin = false;

    /**
     * Nodes that are returned by the query.
     * Node and alias are stored in consecutive elements.
     */
    private ArrayList selectClause;

    /**
     * Stores from clause sources. Source and alias are stored
     * in consecutive elements. Source may be ParsedQuery (subquery)
     * or QualifiedName (table).
     */
    private ArrayList fromClause;

    /**
     * Where clause.
     * NULL if there is no WHERE clause.
     */
    private Node whereClause;


    /**
     * HAVING clause.
     */
    private Node havingClause;

    /**
     * GROUP BY clause.
     */
    private ArrayList groupByClause;

    /**
     * List of variables from parser. Ordered as found in the query.
     */
    private ArrayList variables;

    /**
     * USING clause column names.
     * Note: Name used exactly as given by parser.
     * No quoting anomalities.
     */
    private ArrayList usingColumns;

    /**
     * Project aliases executed by procedure calls.
     */
    private ArrayList projectAliases;

    /**
     * Pre-execution check that the query has aggregates.
     */
    private boolean hasAggregates = false;

    /**
     * ON clause.
     */
    private Node onClause;

    /**
     * Join type.
     */
    private int joinType = NO_JOIN;

    /**
     * From Entities - transformed fromClause objects
     * which are QueryNodes.
     */
    private ArrayList fromEntities;

    /**
     * From Entities Metadata.
     * Similar to fromEntities, such entry is added to that array
     * for each fromClause entry.
     */
    private ArrayList fromEntitiesMetadata;

    /**
     * Structure column metadata. The metadata promised when parsing query.
     */
    private QueryNodeMetadata metaData;

    /**
     * Flag that shows if user has specified the DISTINCT keyword.
     */
    private boolean distinct = false;

    /**
     * Flag used to check if analyser has been executed on the query.
     */
    private boolean analysed = false;

    /**
     * List of SQaLBindParameter objects resulted from parsing of query.
     */
    private List bindingParameters = null;

    /**
     * List of MultiLanguageFunction objects resulted from parsing of query.
     */
    private List bindingFunctions = null;

    /**
     * Bookmark (if any) as parsed in the quey.
     * If null there is none.
     */
    private Bookmark bookmark;


    /**
     * ParsedSQL constructor. Creates empty lists for clauses
     * and sets where clause to null.
     */
    public ParsedSQL() {
        // Set default values for objects:
        selectClause = new ArrayList();
        // Only the select, from, variable and from-entity lists are created here; group by, USING
        // and project alias lists stay null until their first add, so their accessors check for
        // null.
        fromClause = new ArrayList();
        whereClause = null;

        variables = new ArrayList();
        fromEntities = new ArrayList();
        fromEntitiesMetadata = new ArrayList();
    }


    /**
     * Add an element to the select list.
     * Alias may be NULL.
     *
     * @param node       the node to insert into SELECT clause.
     * @param nodeAlias  alias to insert into SELECT clause.
     */
    public void addToSelectClause (Node node, String nodeAlias) {
        // Node and alias always go in as a pair, so node i sits at index 2*i and its alias at
        // 2*i+1; a null alias still takes its slot to keep the pairing.
        selectClause.add (node);
        selectClause.add (nodeAlias);
    }


    /**
     * Gets the select list size.
     *
     * @return  the select list size.
     */
    public int getSelectClauseSize () {
        // Integer division of the paired list; three selected columns occupy six elements and give
        // a size of 3.
        return selectClause.size () / 2;
    }


    /**
     * Insert a selected column into the select list. For qualified star
     * rewrite.
     *
     * @param node      The node to insert into SELECT clause.
     * @param nodeAlias Alias to insert into SELECT clause.
     * @param position  The position in the select clause to insert this
     *                  at.
     */
    public void insertIntoSelect (Node node, String nodeAlias, int position) {
        // The alias is added first and the node is then added at the same index, which pushes the
        // alias to 2*position+1; reversing the two calls would swap node and alias.
        selectClause.add (2 * position, nodeAlias);
        // Example: with position 1 the node lands at index 2 and the alias at index 3, and every
        // later pair shifts by two.
        selectClause.add (2 * position, node);
    }

    /**
     * Remove a select star at the specified position in the select
     * clause - for qualified star rewrite.
     *
     * @param position In select clause.
     */
    public void removeSelectStar (int position) {
        // Removing at the same index twice deletes the node and then the alias that slid down into
        // its place.
        selectClause.remove (2 * position);
        selectClause.remove (2 * position);
    }



    /**
     * Get a node from the select list (i is 0 based).
     *
     * @param  i  Position of node in select list.
     * @return The node.
     */
    public Node getSelectNode (int i) {
        return (Node)selectClause.get (2 * i);
    }


    /**
     * Set a node in the select clause (i is 0 based).
     *
     * @param  i  Position of node in select clause.
     * @param  n  The new node.
     */
    public void setSelectNode (int i, Node n) {
        // Replaces only the node; the alias at 2*i+1 is left unchanged.
        selectClause.set (2 * i, n);
    }


    /**
     * Sets a new select alias.
     *
     * @param i         position of alias in select list.
     * @param newAlias
     */
    public void setSelectAlias (int i, String newAlias) {
        // Remove then add at the same index replaces the alias in place without disturbing the
        // other pairs.
        selectClause.remove (2 * i + 1);
        selectClause.add (2 * i + 1, newAlias);
    }


    /**
     * Gets the alias of a node in the select list (i is 0 based).
     * If the node has no alias, then return null.
     *
     * @param  i  position of alias in select list
     * @return alias of node.
     */
    public String getSelectAlias (int i) {
        // The cast to String is valid because odd indices only ever receive aliases.
        return (String)selectClause.get (2 * i + 1);
    }


    /**
     * Adds a project alias executed by procedure calls.
     *
     * @param alias
     */
    public void addProjectAlias (String alias) {
        // Created lazily; a query with no procedure call keeps this list null.
        if (projectAliases == null) {
            projectAliases = new ArrayList ();
        }

        projectAliases.add (alias);
    }


    /**
     * Gets project alias.
     *
     * @param i position of alias in project alias list
     * @return project alias
     */
    public String getProjectAlias (int i) {
        // Must only be called after an alias was added; with a null list this call cannot succeed.
        return (String)projectAliases.get (i);
    }


    /**
     * Gets size of project aliases.
     *
     * @return size of project aliases
     */
    public int getProjectAliasesSize () {
        // A list that was never created counts as empty.
        if (projectAliases == null) {
            return 0;
        }

        return projectAliases.size ();
    }


    /**
     * Adds to from clause.
     *
     * @param source QualifiedName
     * @param alias
     */
    public void addToFromClause (QualifiedName source, String alias) {
        // Same pairing as the select list: source at 2*i, alias at 2*i+1.
        fromClause.add (source);
        fromClause.add (alias);
    }


    /**
     * Adds to from clause.
     *
     * @param source ParsedQuery
     * @param alias
     */
    public void addToFromClause (ParsedQuery source, String alias) {
        fromClause.add (source);
        fromClause.add (alias);
    }


    /**
     * Gets size of from clause.
     * 
     * @return size of from clause
     */
    public int getFromClauseSize () {
        // Counts source/alias pairs, not list elements.
        return fromClause.size () / 2;
    }


    /**
     * Gets from clause.
     * 
     * @param i position in from clause where to get element.
     * @return from clause element (QualifiedName or ParsedQuery)
     */
    public Object getFromClause (int i) {
        // Returns either a QualifiedName or a ParsedQuery; callers tell them apart with
        // instanceof.
        return fromClause.get (2 * i);
    }


    /**
     * Remove a from clause at the specified position.
     *
     * @param position In From clause.
     */
    public void removeFromClause (int position) {
        // Two removals at the same index drop the source and then its alias.
        fromClause.remove (2 * position);
        fromClause.remove (2 * position);
    }


    /**
     * Get from clause alias.
     * 
     * @param i position in from clause
     * @return alias of from clause
     */
    public String getFromClauseAlias (int i) {
        return (String)fromClause.get (2 * i + 1);
    }


    /**
     * Adds a from entity together with its metadata.
     * 
     * @param entity FromEntity to add
     * @param entityMetaData Corresponding metadata of FromEntity
     */
    public void addFromEntity (QueryNode entity, FromClauseMetaData entityMetaData) {
        // Entity and metadata are appended together so index i refers to the same from source in
        // both lists.
        fromEntities.add (entity);
        fromEntitiesMetadata.add (entityMetaData);
    }


    /**
     * Closing fromEntities stored in the ParsedSQL object.
     */
    public void close () {
        // Closes the transformed from entities first, then subqueries, then the WHERE, ON and
        // HAVING expression trees.
        TraceLog.S ("closing fromEntities");
        
        Iterator it = fromEntities.iterator ();
        while (it.hasNext ()) {
            QueryNode n = (QueryNode)it.next ();
            n.close ();
        }

        // Only subquery sources are closed here; table names need no close.
        for (int i = 0; i < getFromClauseSize (); i++) {
            Object entity = getFromClause (i);

            // Close child queries.
            if (entity instanceof ParsedQuery) {
                ((ParsedQuery)entity).close ();
            }
        }

        if (whereClause != null) {
            whereClause.close ();
        }

        // When setOnClause was used, ON and WHERE hold the same node, so that node is closed twice
        // here.
        if (onClause != null) {
            onClause.close ();
        }

        if (havingClause != null) {
            havingClause.close ();
        }
    }


    /**
     * Gets size of from entities.
     *
     * @return size of from entities
     */
    public int getFromEntitiesCount () {
        return fromEntities.size ();
    }


    /**
     * Gets from entity node (transformed element from the corresponding
     * ParsedSQL.fromClause).
     *
     * @param i position in from entities list
     * @return FromEntity
     */
    public QueryNode getFromEntity (int i) {
        return (QueryNode)fromEntities.get (i);
    }


    /**
     * Gets from entity metadata.
     * 
     * @param i position in from entities metadata list
     * @return FromClauseMetaData of specified position
     */
    public FromClauseMetaData getFromEntityMetaData (int i) {
        return (FromClauseMetaData)fromEntitiesMetadata.get (i);
    }


    /**
     * Set the where clause for the query.
     *
     * @param w  The where clause.
     */
    public void setWhereClause (Node w) {
        // Setting a WHERE clause discards any USING column list gathered so far.
        whereClause = w;
        // Later calls to getUsingClauseSize report 0 until addToUsingClause is called again.
        usingColumns = null;
    }


    /**
     * Get the where clause for the query.
     *
     * @return The where clause.
     */
    public Node getWhereClause () {
        return whereClause;
    }


    /**
     * This is the group by columns for use when we have
     * aggregates.
     *
     * @param  n The group by clause expression node.
     */
    public void addToGroupByClause (Node n) {
        if (groupByClause == null) {
            groupByClause = new ArrayList ();
        }

        groupByClause.add (n);
    }


    /**
     * Replace the group by expression at the given position.
     *
     * @param position Position of group by expression.
     * @param n        The new group by expression node.
     */
    public void replaceGroupByClause (int position, Node n) {
        // Requires that a group by list already exists and that position is within it.
        groupByClause.remove (position);
        groupByClause.add (position, n);
    }

    
    /**
     * Get the size of the group by clause.
     *
     * @return The size of the group by clause.
     */
    public int getGroupByClauseSize () {
        // A missing GROUP BY clause reports size 0 rather than failing.
        return groupByClause == null ? 0 : groupByClause.size ();
    }

    /**
     * Return group by expression at position i.
     *
     * @param  i  Position of group by expression.
     * @return A node of group by expression.
     */
    public Node getGroupByClauseExpression (int i) {
        return (Node)groupByClause.get (i);
    }


    /**
     * Do we have the node in the group by clause of the query
     *
     * @param n Node we wish to check.
     * @return true if expression in group by clause.
     */
    public boolean expressionInGroupByClause (Node n) {
        if (groupByClause == null)
            return false;

        // contains relies on the equals method of the node class.
        return groupByClause.contains (n);
    }


    /**
     * Set the having clause for the query.
     *
     * @param n  Node we want to make the having clause.
     */
    public void setHavingClause (Node n) {
        havingClause = n;
    }


    /**
     * Get the having clause for the query.
     *
     * @return Node for having clause.
     */
    public Node getHavingClause () {
        return havingClause;
    }


    /**
     * Variable added from query.
     * 
     * @param variable VariableImpl to add
     */
    public void addVariable (VariableImpl variable) {
        variables.add (variable);
    }


    /**
     * Gets variables count.
     * 
     * @return variables count
     */
    public int getVariablesCount () {
        return variables.size ();
    }


    /**
     * Gets variable.
     *
     * @param i position in variables array
     * @return
     *   Variable: VariableImpl
     */
    public VariableImpl getVariable (int i) {
        return (VariableImpl)variables.get (i);
    }


    /**
     * Add a column name from USING clause.
     *
     * @param columnName
     */
    public void addToUsingClause (String columnName) {
        // Created lazily; the list stays null until the first USING column is added.
        if (usingColumns == null) {
            usingColumns = new ArrayList ();
        }
        
        usingColumns.add (columnName);
    }


    /**
     * Size of the USING clause.
     *
     * @return Size of USING clause.
     */
    public int getUsingClauseSize () {
        // A list that was never created, or was cleared by setWhereClause, counts as empty.
        if (usingColumns == null) {
            return 0;
        }
        
        return usingColumns.size ();
    }


    /**
     * Get an element we want from USING clause.
     *
     * @param i Position of column.
     * @return Name of the column from USING clause.
     */
    public String getUsingClauseName (int i) {
        return (String)usingColumns.get (i);
    }


    /**
     * Set the ON clause for the query. The where clause is also
     * set to be the ON clause.
     *
     * @param n  The on clause node.
     */
    public void setOnClause (Node n) {
        // Both fields point at the same node; toSQLString relies on this identity to avoid
        // printing the condition twice, and autoparametrize relies on it to visit the condition
        // once.
        onClause = n;
        whereClause = n;
    }


    /**
     * Get the ON clause node for the query.
     *
     * @return   The on clause.
     */
    public Node getOnClause () {
        return onClause;
    }


    /**
     * Set the type of join. E.g. INNER_JOIN, NO_JOIN, CROSS_JOIN,
     * OUTERJOIN_LEFT, OUTERJOIN_RIGHT, OUTERJOIN_FULL
     *
     * @param jt Type of join for this query.
     */
    public void setJoinType (int jt) {
        joinType = jt;
    }


    /**
     * Get the join type for query. See setJoinType method for possible
     * join types.
     *
     * @return The type of join.
     */
    public int getJoinType () {
        return joinType;
    }


    /**
     * Sets metadata.
     *
     * @param metaData Metadata of parsed query.
     */
    public void setMetaData (QueryNodeMetadata metaData) {
        this.metaData = metaData;
    }


    /**
     * Get the meta data for a parsed query.
     *
     * @return Meta data for this parsed query.
     */
    public QueryNodeMetadata getMetaData () {
        return metaData;
    }


    /**
     * @param distinct whether this query node contains the <i>distinct</i> clause
     */
    public void setDistinct (boolean distinct) {
        this.distinct = distinct;
    }


    /**
     * @return whether this query node contains <i>distinct</i> clause.
     */
    public boolean getDistinct () {
        return distinct;
    }


    /**
     * Set the analysed property of a statement to true.
     *
     */
    public void setAnalysed () {
        analysed = true;
    }


    /**
     * Get the analysed property of a statement.
     *
     * @return True if statement is already analysed.
     */
    public boolean isAnalysed () {
        return analysed;
    }


    /**
     * Return true if query has aggregates.
     *
     * @return True if query has aggregates.
     */
    public boolean hasAggregates () {
        return hasAggregates;
    }


    /**
     * Set global aggregates flag. There are/were aggregate functions
     * in this query.
     */
    public void setHasAggregates () {
        hasAggregates = true;
    }


    /**
     * Simple method to check which join a query uses.
     *
     * @return True if this is an outer join.
     */
    public boolean isOuterJoin () {
        // Check the join type of the query:
        int joinTp = this.getJoinType ();

        // Only the three outer join constants count; inner and cross joins return false.
        if ((joinTp == ParsedSQL.OUTERJOIN_LEFT)
            || (joinTp == ParsedSQL.OUTERJOIN_RIGHT)
            || (joinTp == ParsedSQL.OUTERJOIN_FULL)) {
             return true;
        }
        
        return false;
    }


    /**
     * Return TRUE if this is a natural join.
     *
     * @return True if this is a natural join.
     */
    public boolean isNaturalJoin () {
        return naturalJoin;
    }


    /**
     * This method is used to signify that this query is a natural join.
     */
    public void setNaturalJoin () {
        naturalJoin = true;
    }


    /**
     * This method is used to signify that this query is not a natural
     * join.
     */
    public void unsetNaturalJoin () {
        naturalJoin = false;
    }


    /**
     * Overrides to String method.
     *
     * @return Sql string of query.
     */
    public String toString () {
        return toSQLString ();
    }


    /**
     * Recreates the sql string of this ParsedSQL object.
     *
     * @return Sql string representing this object.
     */
    public String toSQLString () {
        StringBuffer sb = new StringBuffer ();

        // Add SELECT clause:
        sb.append ("SELECT ");
        // DISTINCT goes right after SELECT and before the first column.
        if (distinct) {
            sb.append ("DISTINCT ");
        }

        // Add select nodes:
        for (int i = 0; i < getSelectClauseSize (); i++) {
            // Write selected column:
            sb.append (getSelectNode (i).toSQLString ());

            // Add selected column alias:
            String alias = getSelectAlias (i);
            // Aliases are written double-quoted with embedded quotes escaped, so any alias text
            // stays a single identifier.
            if (alias != null) {
                sb.append (" AS \"");
                sb.append (Util.doEscapeDoubleQuoted (alias));
                sb.append ('"');
            }

            // No separator is written after the last column.
            if (i < getSelectClauseSize () - 1) {
                sb.append (", ");
            }
        }

        // Add FROM clause
        sb.append ("\n");
        sb.append ("FROM ");

        // For any join type the buffer is replaced, so the SELECT list and FROM keyword written
        // above are dropped and only the join expression text is built from here on.
        if (joinType != NO_JOIN) {
            sb = new StringBuffer ();
        }

        for (int i = 0; i < getFromClauseSize (); i++) {
            // Append select string of an object:
            if (getFromClause (i) instanceof ParsedQuery) {
                sb.append ('(');
                sb.append (((ParsedQuery)getFromClause (i)).toString ());
                sb.append (')');
            } else {
                sb.append (((QualifiedName)getFromClause (i)).toDoubleQuotedString ());
            }

            // Append alias:
            String alias = getFromClauseAlias (i);
            if (alias != null) {
                sb.append (" AS \"");
                sb.append (Util.doEscapeDoubleQuoted (alias));
                sb.append ('"');
            }

            // Print out the project aliases when we have a subquery
            // from clause that invokes a procedure call.
            if (getFromClause (i) instanceof ParsedQuery) {
                ParsedQuery pQuery = (ParsedQuery)getFromClause (i);
                ParsedSQL psql = pQuery.getUnionTerm (0);
                if (psql.getProjectAliasesSize () > 0) {
                    sb.append ('(');
                    for (int j = 0; j < psql.getProjectAliasesSize (); j++) {
                        sb.append ('"');
                        sb.append (Util.doEscapeDoubleQuoted (
                            psql.getProjectAlias (j)));
                        sb.append ('"');

                        if (j < psql.getProjectAliasesSize () - 1) {
                            sb.append (", ");
                        }
                    }
                    sb.append (')');
                }
            }

            // The join keyword goes between sources, never after the last one.
            if (i < getFromClauseSize () - 1) {
                switch (joinType) {
                    case NO_JOIN:
                        sb.append (", ");
                        break;

                    case INNER_JOIN:
                        if (isNaturalJoin ()) {
                            sb.append (" NATURAL");
                        }

                        sb.append (" INNER JOIN ");
                        break;

                    case CROSS_JOIN:
                        sb.append (" CROSS JOIN ");
                        break;

                    case OUTERJOIN_LEFT:
                        if (isNaturalJoin ()) {
                            sb.append (" NATURAL");
                        }

                        sb.append (" LEFT OUTER JOIN ");
                        break;

                    case OUTERJOIN_RIGHT:
                        if (isNaturalJoin ()) {
                            sb.append (" NATURAL");
                        }

                        sb.append (" RIGHT OUTER JOIN ");
                        break;

                    case OUTERJOIN_FULL:
                        if (isNaturalJoin ()) {
                            sb.append (" NATURAL");
                        }

                        sb.append (" FULL OUTER JOIN ");
                        break;

                    // Any value outside NO_JOIN..OUTERJOIN_FULL stops rendering with a
                    // RuntimeException.
                    default:
                        String msg = "Internal error. Join type not supported: " +
                                        joinType;
                        throw new RuntimeException (msg);
                }
            }
        }

        // Print USING clause:
        if (getUsingClauseSize () > 0) {
            // The USING list comes right after the join sources and before ON.
            sb.append (" USING(");

            for (int i = 0; i < getUsingClauseSize (); i++) {
                sb.append ('"');
                sb.append (Util.doEscapeDoubleQuoted (getUsingClauseName (i)));
                sb.append ('"');

                if (i < getUsingClauseSize () - 1) {
                    sb.append (", ");
                }
            }

            sb.append (")");
        }

        // Write ON clause, if available:
        sb.append ("\n");

        // ON is printed first; the identity check below keeps the same condition from also being
        // printed as WHERE.
        if (onClause != null) {
            sb.append ("ON ");
            sb.append (onClause.toSQLString ());
            sb.append ("\n");
        }

        // Write where clause, if available:
        if ((whereClause != null) && (whereClause != onClause)) {
            sb.append ("WHERE ");
            sb.append (whereClause.toSQLString ());
            sb.append ("\n");
        }

        // Write GROUP BY Clause:
        int gpclau = getGroupByClauseSize ();

        // The GROUP BY keyword is written only before the first expression; the last expression
        // ends the line.
        for (int i = 0; i < gpclau; i++) {
            if (i == 0) {
                sb.append ("GROUP BY ");
            }

            sb.append (getGroupByClauseExpression (i).toSQLString ());

            if (i < (gpclau - 1)) {
                sb.append (", ");
            } else {
                sb.append ("\n");
            }
        }

        // Add HAVING clause if there is one.
        Node havingClause = getHavingClause ();

        if (havingClause != null) {
            sb.append ("HAVING ");
            sb.append (havingClause.toSQLString ());
            sb.append ("\n");
        }

        return sb.toString ();
    }


    /**
     * Gives autoparametrize command to the expressions that contain nodes.
     *
     * @param listParameters List of autoparametrized constants
     *
     * @throws LeSelectConversionException
     *         if unable to align types for constants
     * @throws LeSelectException
     */
    public void autoparametrize (ArrayList listParameters)
        throws LeSelectException, LeSelectConversionException {

        // Parameters are collected in visiting order: select, subqueries, HAVING, then WHERE, so
        // the order of listParameters follows this sequence.
        for (int i = 0; i < getSelectClauseSize (); i++) {
            getSelectNode (i).autoparametrize (listParameters);
        }

        for (int i = 0; i < getFromClauseSize (); i++) {
            if (getFromClause (i) instanceof ParsedQuery) {
                ((ParsedQuery)getFromClause (i)).autoparametrize (listParameters);
            }
        }

        if (getHavingClause () != null) {
            getHavingClause ().autoparametrize (listParameters);
        }

        // This also covers the ON clause, which setOnClause made the same node as WHERE.
        if (getWhereClause () != null) {
            getWhereClause ().autoparametrize (listParameters);
        }

        // We do not autoparametrize ON clause, because it was
        // the same experssion as WHERE clause
    }


    /**
     * Gets list of SQaLBindParameter objects resulted from parsing of query.
     * 
     * @return binding parameters list
     */
    public List getBindingParameters () {
        return bindingParameters;
    }


    /**
     * Sets list of SQaLBindParameter objects resulted from parsing of query.
     * 
     * @param bindingParameters list of SQaLBindParameter objects to set
     */
    public void setBindingParameters (List bindingParameters) {
        this.bindingParameters = bindingParameters;
    }


    /**
     * Gets list of MultiLanguageFunction objects resulted from parsing of query.
     * 
     * @return binding functions list
     */
    public List getBindingFunctions () {
        return bindingFunctions;
    }


    /**
     * Sets list of MultiLanguageFunction objects resulted from parsing of query.
     * 
     * @param bindingFunctions list of MultiLanguageFunction objects to set
     */
    public void setBindingFunctions (List bindingFunctions) {
        this.bindingFunctions = bindingFunctions;
    }


    /**
     * Sets bookmark.
     * 
     * @param bookmark Bookmark if any. Null otherwise.
     */
    public void setBookmark (Bookmark bookmark) {
        this.bookmark = bookmark;
    }


    /**
     * Gets bookmark.
     * 
     * @return Bookmark previously set or null (NA not set).
     */
    public Bookmark getBookmark () {
        return this.bookmark;
    }
}
