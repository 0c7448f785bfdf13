/*
 * Collects tables and subqueries plus an optional condition, and renders them as a single FROM
 * clause only when getFromFragmentString is called. For inner joins, the list is first sorted with
 * WeightsComparator: plain tables come before subqueries and heavier tables come first. A table's
 * weight comes from the supplied map by name, else from its cardinality, else it is zero. Outer
 * joins keep insertion order and receive the condition as an ON clause.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.JoinFragment;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Provides the join fragment for SAS, taking into consideration the weight of the tables involved in the Cartesian
 * product to optimize the performances.
 * </p>
 * 
 */
public class SASJoinFragment implements JoinFragment
{
    /**
     * One FROM entry. table is null for queries, which is how isQuery tells the two kinds apart; a
     * cardinality of -1 means unknown.
     */
    class JoinInfo
    {
        /** Table name, query or parenthesized queries */
        String expression;

        /** Alias of the table/query/parenthesized expression */
        String alias;

		String table;
		long cardinality;

        JoinInfo(String query, String alias)
        {
            this.expression = query;
            this.alias = alias;
            this.table = null;
			this.cardinality = -1;
        }

        JoinInfo(String tableName, String qualifiedTableName, String alias, long cardinality)
        {
            this.expression = qualifiedTableName;
            this.alias = alias;
            this.table = tableName;
			this.cardinality = cardinality;
        }

        boolean isQuery()
        {
            return (table == null);
        }

        /**
         * Used only in the trace of the sorted order; the FROM text is built from expression and
         * alias directly.
         */
        @Override
        public String toString()
        {
			if (table != null)
				return "(" + expression + ") " + alias;
			else
				return expression + " " + alias;
        }
    }

    class WeightsComparator implements Comparator<JoinInfo>
    {
        private Map<String, Long> tableWeights;

        public WeightsComparator(Map<String, Long> tableWeights)
        {
            this.tableWeights = tableWeights;
        }

        /**
         * Sorts tables by descending weight and puts subqueries last. For example, tables A
         * (weight 10) and B (weight 500) plus query Q sort to B, A, Q. Collections.sort is stable,
         * so ties keep their insertion order.
         */
        @Override
        public int compare(JoinInfo ji0, JoinInfo ji1)
        {
            // Moving the sub queries to the end
            if (ji0.isQuery())
            {
                if (ji1.isQuery())
                {
                    return 0;
                }
                else
                    return 1;
            }
            else
            {
                if (ji1.isQuery())
                    return -1;
            }

            long w0 = getWeight(ji0);
            long w1 = getWeight(ji1);
            if (w0 < w1)
                return 1;
            if (w0 > w1)
                return -1;
            return 0;
        }

        /**
         * A map entry wins over cardinality. For example, map weight 5 with cardinality 1000 gives
         * 5; with no map entry the weight is 1000; with neither it is 0.
         */
        private long getWeight(JoinInfo ji)
        {
            long weight;
            Long value = tableWeights.get(ji.table);
            if (value == null)
            {
				if (ji.cardinality >= 0)
				{
					if (TraceLog.S.wouldTrace())
						TraceLog.S("Using cardinality as a weight information for table '" + ji.table + "': " + ji.cardinality);
					weight = ji.cardinality;
				}
				else
                	weight = 0; // Use zero by default
            }
            else
            {
                if (TraceLog.S.wouldTrace())
                    TraceLog.S("Found a weight information for table '" + ji.table + "': " + value);
                weight = value.longValue();
            }
            return weight;
        }
    }

    /**
     * joins keeps insertion order until it is sorted in place for inner joins; condition holds
     * only the last value passed in.
     */
    private List<JoinInfo> joins;
    private String condition;
    private int joinType;
    private Map<String, Long> tableWeights;

    public SASJoinFragment(int joinType, Map<String, Long> tableWeights)
    {
        this.joins = new ArrayList<JoinInfo>();
        this.joinType = joinType;
        this.tableWeights = tableWeights;
    }

    /**
     * Ignores isQuery and always records an entry with no table name, so the entry sorts as a
     * subquery.
     */
    public void addJoin(String tableOrQuery, String alias, boolean isQuery)
    {
        joins.add(new JoinInfo(tableOrQuery, alias));
    }
    
    @Override
    public void addJoin(String tableName, String qualifiedTableName, String alias, long cardinality)
    {
        joins.add(new JoinInfo(tableName, qualifiedTableName, alias, cardinality));
    }

    @Override
    public void addJoin(String query, String alias)
    {
        joins.add(new JoinInfo(query, alias));
    }

    /**
     * Overwrites rather than appends, so a null clears any earlier condition.
     */
    @Override
    public void addCondition(String condition)
    {
        this.condition = condition;
    }

    @Override
    public final int getJoinType()
    {
        return joinType;
    }

    @Override
    public String getFromFragmentString()
    {
        StringBuffer fromPart = new StringBuffer();
        // Sorting changes joins in place; because the sort is stable, repeated calls yield the
        // same order.
        if (joinType == INNER_JOIN)
        {
            TraceLog.S("Ordering tables according to weights");
            Collections.sort(joins, new WeightsComparator(tableWeights));
            if (TraceLog.S.wouldTrace())
                TraceLog.S("SAS joins ordering: " + joins);
        }
        for (JoinInfo ji : joins)
        {
            // The first entry gets no separator; for example, an inner join of A a and B b yields
            // 'A a, B b'.
            if (fromPart.length() > 0)
            {
                switch (joinType)
                {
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
                    throw new Error("Internal error: Unknown join type");
                }
            }
            fromPart.append(ji.expression);
            fromPart.append(" ");
            fromPart.append(ji.alias);
        }
        // The condition is appended once, after all entries, for example 'A a LEFT OUTER JOIN B b
        // ON a.k = b.k'. For an inner join, a condition is an internal error.
        if (condition != null)
        {
            switch (getJoinType())
            {
            case INNER_JOIN:
                throw new Error("Internal error: INNER_JOIN not expected here");
            case LEFT_JOIN:
            case RIGHT_JOIN:
            case FULL_JOIN:
                fromPart.append(" ON ");
                fromPart.append(condition);
                break;
            default:
                throw new Error("Internal error: Unknown join type");
            }
        }
        return fromPart.toString();
    }

    /**
     * Conditions are placed in the FROM text, so no WHERE part is produced.
     */
    @Override
    public String getWhereFragmentString()
    {
        return "";
    }
}
