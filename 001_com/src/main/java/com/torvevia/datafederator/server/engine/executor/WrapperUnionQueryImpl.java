package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.spi.wrapper.FromClause;
import com.torvevia.datafederator.spi.wrapper.SelectClause;
import com.torvevia.datafederator.spi.wrapper.WhereClause;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;
import com.torvevia.datafederator.wrappers.XML.tprotocol.FromClauseImpl;

/**
 * This class is used to generate multiple subqueries when UNION operator is used in 
 * the original query. If UNION operator is used in the query on BODI, this triggers 
 * generation of multiple separate subqueries (SelectBlocks) to be generated into wrapper queries and 
 * this generation is done by instances of this class.
 * 
 * For separate SelectBlocks on BODI there are generated separate WrapperQueries.
 * 
 */
public class WrapperUnionQueryImpl implements WrapperUnionQuery {
    // Default opTree of this object, e. g. retrieve(@1)
    private String opTree;

    private SelectClause selectClause[];

    private FromClause fromClause[];

    private WhereClause whereClause[];

    // number of clauses. The size of arrays above
    private int clauseCount;

    /**
     * create new WrapperUnionQueryImpl
     * 
     * @param g
     */
    WrapperUnionQueryImpl(WrapperQueryGenerator g, String opTree) {
        this.opTree = opTree;
        // All three clause arrays share this length, and entry i of each describes the same union
        // branch i.
        clauseCount = g.getClauseCount();
        selectClause = new SelectClause[clauseCount];
        fromClause = new FromClause[clauseCount];
        whereClause = new WhereClause[clauseCount];

        for (int clause = 0; clause < clauseCount; clause++) {
            selectClause[clause] = new SelectClauseImpl(g.getColumnExpressions(clause), g.getColumnTables(clause),
                    g.getColumnIndices(clause));
            fromClause[clause] = new FromClauseImpl(g.getTables(clause));
            // The where clause gets the column expressions as well as the conditions, so
            // conditions can be rendered against the same columns the select clause uses.
            whereClause[clause] = new WhereClauseImpl(g.getColumnExpressions(clause), g.getParameters(clause), g
                    .getConditions(clause), g.getBindings(clause));
        }
    }

    /**
     * @return opTree
     */
    String getPartialOpTreeQuery() {
        return opTree;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery#getQueryAsSQL()
     */
    public String getQueryAsSQL() {
        StringBuffer sb = new StringBuffer();
        for (int clause = 0; clause < clauseCount; clause++) {
            if (clause > 0) {
                // Branches are joined with UNION ALL, so duplicate rows across branches are kept;
                // one clause gives a plain SELECT with no UNION.
                sb.append(" UNION ALL ");
            }
            String s = selectClause[clause].toString();
            String f = fromClause[clause].toString();
            String w = whereClause[clause].toString();
            // an empty select list is replaced by an untyped null
            if (s.equals("")) {
                // Without this an empty select list would render as "SELECT  FROM t", which is not
                // valid SQL.
                s = "null";
            }
            // The WHERE keyword is emitted only when the rendered condition is non-empty.
            if (w.equals("")) {
                sb.append("SELECT " + s + " FROM " + f);
            } else {
                sb.append("SELECT " + s + " FROM " + f + " WHERE " + w);
            }

        }
        return sb.toString();
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery#getUnionCount()
     */
    public int getUnionCount() {
        return clauseCount;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery#getSelectClause(int)
     */
    public SelectClause getSelectClause(int unionNo) {
        // Union numbers are 1-based: unionNo = 1 returns branch 0, valid up to getUnionCount().
        return selectClause[unionNo - 1];
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery#getFromClause(int)
     */
    public FromClause getFromClause(int unionNo) {
        return fromClause[unionNo - 1];
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery#getWhereClause(int)
     */
    public WhereClause getWhereClause(int unionNo) {
        return whereClause[unionNo - 1];
    }

    /**
     * toString method
     */
    public String toString() {
        return getQueryAsSQL();
    }

}
