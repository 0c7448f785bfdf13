/*
 * Holds a fixed set of SQL templates that count rows or distinct column values for cardinality
 * estimates. The private constructor means the constants declared here are the only instances. The
 * numbers in braces mark where the table, column or owner name goes, as the surrounding SQL shows.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.common.AbstractQuery;

/**
 * This class is used to store statistic queries used to compute cardinalities.
 */
public class StatisticQuery extends AbstractQuery
{
    /**
     * Constructor for StatisticQuery.
     * @param query the query
     */
    private StatisticQuery(String query)
    {
        super(query);
    }

    public static final StatisticQuery DEFAULT_TABLE_CARDINALITY_QUERY =
            new StatisticQuery("SELECT COUNT(*) FROM {0} T1");

    public static final StatisticQuery DEFAULT_COLUMN_CARDINALITY_QUERY =
            new StatisticQuery("SELECT COUNT(DISTINCT T1.{1}) FROM {0} T1");

    /**
     * Counts the groups produced by a GROUP BY subquery instead of using COUNT(DISTINCT), so {1}
     * is the grouping column.
     */
    public static final StatisticQuery COLUMN_CARDINALITY_QUERY_FOR_MS_ACCESS =
            new StatisticQuery("SELECT COUNT(*) FROM (SELECT COUNT(*) FROM {0} GROUP BY {1})");

    /**
     * Reads the stored NUM_ROWS statistic instead of scanning the table. Here {1} is the owner,
     * not a column as in the default templates.
     */
    public static final StatisticQuery ORACLE_TABLE_CARDINALITY_QUERY =
        new StatisticQuery("SELECT NUM_ROWS FROM ALL_TABLES WHERE TABLE_NAME=''{0}'' AND OWNER=''{1}''");

    /**
     * Takes three values: {0} is the table, {1} the column and {2} the owner.
     */
    public static final StatisticQuery ORACLE_COLUMN_CARDINALITY_QUERY =
        new StatisticQuery("SELECT NUM_DISTINCT FROM ALL_TAB_COL_STATISTICS WHERE TABLE_NAME=''{0}'' AND COLUMN_NAME=''{1}'' AND OWNER=''{2}''");
}
