package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;

import java.util.Comparator;

/**
 * Comparator to sort a list of StatisticsValueHolder by catalog, schema, table, statistic type, 
 * column name and secondary column name
 */
public class StatisticsIteratorComparator implements Comparator<StatisticsValueHolder>
{
    /**
     * Orders by catalog, then schema, then table. Within a table, CARDINALITY (table-level)
     * entries always sort before every column statistic. Any null name other than the
     * secondary column name throws a NullPointerException.
     */
    public int compare(StatisticsValueHolder o1, StatisticsValueHolder o2)
    {
        int compareCatalog = o1.getCatalogName().compareTo(o2.getCatalogName());
        if (compareCatalog != 0)
        {
            return compareCatalog;
        }
        int compareSchema = o1.getSchemaName().compareTo(o2.getSchemaName());
        if (compareSchema != 0)
        {
            return compareSchema;
        }
        int compareTable = o1.getTableName().compareTo(o2.getTableName());
        if (compareTable != 0)
        {
            return compareTable;
        }
        if (o1.getStatisticsType() == StatisticsType.CARDINALITY) // if o1 is a table statistic
        {
            if (o2.getStatisticsType() == StatisticsType.CARDINALITY) // both o1 and o2 are table statistics
            {
                // Two table statistics for the same table are treated as equal, whatever their
                // column names hold.
                return 0;
            }
            else // o1 is a table statistic and o2 is a column statistic
            {
                return -1;
            }

        }
        else
        { // o1 is a column statistic
            if (o2.getStatisticsType() == StatisticsType.CARDINALITY)
            { // o1 is column and o2 is table statistic
                return 1;
            }
            else
            { // both o1 and o2 are column statistics. Compare type, columns then secondary
                int compareType = o1.getStatisticsType().compareTo(o2.getStatisticsType());
                if (compareType != 0)
                {
                    return compareType;
                }
                int compareColumn = o1.getColumnName().compareTo(o2.getColumnName());
                if (compareColumn != 0)
                {
                    return compareColumn;
                }
                // A null secondary column name sorts before any non-null one; two nulls are equal.
                if (o1.getSecondaryColumnName() == null || o2.getSecondaryColumnName() == null)
                {
                    if (o1.getSecondaryColumnName() == o2.getSecondaryColumnName())
                    {
                        return 0;
                    }
                    return o1.getSecondaryColumnName() == null ? -1 : 1;
                }
                int compareColumn2 = o1.getSecondaryColumnName().compareTo(o2.getSecondaryColumnName());
                if (compareColumn2 != 0)
                {
                    return compareColumn2;
                }
                return 0;
            }
        }
    }
}
