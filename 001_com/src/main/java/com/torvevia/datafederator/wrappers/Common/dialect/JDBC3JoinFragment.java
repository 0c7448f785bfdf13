/*
 * Builds a FROM clause in the inherited fromPart buffer. The first table or query opens an {oj
 * block for outer join types, and later entries are joined with a comma or an OUTER JOIN keyword.
 * addCondition appends an ON clause, and getFromFragmentString closes the block. Joins and
 * conditions must therefore be added before the string is read.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

/**
 * <p>
 * Join fragment using the JDBC escape syntax for outer joins.
 * </p>
 */

public class JDBC3JoinFragment extends DefaultJoinFragment
{
    /**
     * Starts true for inner joins, so no closing brace is ever written for them; for outer joins
     * it becomes true on the first read.
     */
    private boolean isClosed; // Only used for outer joins

    public JDBC3JoinFragment(int joinType)
    {
        super(joinType);
        if (joinType == INNER_JOIN)
            isClosed = true;
        else
            isClosed = false;
    }

    @Override
    public void addJoin(String tableName, String qualifiedTableName, String alias, long cardinality)
    {
        doAddJoin(qualifiedTableName, alias);
    }

    @Override
    public void addJoin(String query, String alias)
    {
        doAddJoin(query, alias);
    }

    @Override
    public void addCondition(String condition)
    {
        if (condition == null)
            return;
        // Inner joins take no ON condition here, so reaching this with one is treated as an
        // internal error.
        switch (getJoinType()) {
        case INNER_JOIN:
            throw new Error("Internal error: unexpected join type " + getJoinType());
        case LEFT_JOIN:
        case RIGHT_JOIN:
        case FULL_JOIN:
            fromPart.append(" ON ");
            fromPart.append(condition);
            break;
        default:
            throw new Error("Internal error: unexpected join type " + getJoinType());
        }
    }

    @Override
    public String getFromFragmentString()
    {
        // Closing only once keeps repeated reads from adding braces. For example, joins T1 a and
        // T2 b with condition a.x = b.x give '{oj T1 a LEFT OUTER JOIN T2 b ON a.x = b.x}' on
        // every read.
        if (!isClosed) {
            fromPart.append("}");
            isClosed = true;
        }
        return fromPart.toString();
    }

    private void doAddJoin(String tableOrQuery, String alias)
    {
        if (fromPart.length() > 0) {
            switch (getJoinType()) {
            case INNER_JOIN:
                fromPart.append(", ");
                break;
            case LEFT_JOIN:
                fromPart.append(" LEFT OUTER JOIN ");
                break;
            case RIGHT_JOIN:
                fromPart.append(" RIGHT OUTER JOIN ");
                break;
            case FULL_JOIN:
                fromPart.append(" FULL OUTER JOIN ");
                break;
            default:
                throw new Error("Internal error: unexpected join type " + getJoinType());
            }
        }
        else {
            // Only the first entry of an outer join opens the escape block, which matches the
            // single closing brace added on read.
            if (getJoinType() != INNER_JOIN)
                fromPart.append("{oj ");
        }
        fromPart.append(tableOrQuery);
        fromPart.append(" ");
        fromPart.append(alias);
    }
}
