/*
 * Gives a sorted, one-row-at-a-time view over repository statistics rows. The constructor drains
 * the RStatistics cursor, keeps the rows the Pattern filter accepts, turns each into a
 * CachedStatisticsValueHolder, closes the cursor and sorts the list. next() then walks the list by
 * dropping its head, and the getters read the holder at the head. The nested filters are Pattern
 * implementations meant for the constructor, and MultiCriteriaFilter combines them with AND.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsIterator;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.cache.Pattern;
import com.torvevia.datafederator.server.metadata.repository.RStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StatisticsIteratorImpl implements StatisticsIterator
{
    /**
     * Rows not yet consumed; once next() has returned true, its first element is the current row.
     */
    List<CachedStatisticsValueHolder> list;

    // current value
    CachedStatisticsValueHolder value;

    /**
     * The statistics type the iterator was built for; only the sort order reads it, not the rows'
     * own types.
     */
    StatisticsType type;

    /**
     * Returned as is for every row, whatever connector each row came from.
     */
    String catalogName;

    /**
     * Reads the whole input eagerly, so the cursor is exhausted before any caller sees a row.
     */
    public StatisticsIteratorImpl(String catalogName,String catalogId, RStatistics input, StatisticsType type, Pattern<RStatistics> filter) throws MetaDataException
	{
		this.catalogName = catalogName;
		this.type = type;
		list = new ArrayList<CachedStatisticsValueHolder>();
		while (input.next())
		{
			if (filter.matches(input))
			{
				// Each holder is keyed by the row's own connector, schema, table, column,
				// secondary column and type code.
				StatisticID id = StatisticIDFactory.createStatisticID(input.getConnectorId(), input.getSchemaName(), input.getTableName(), input
						.getColumnName(), input.getSecondaryColumnName(), StatisticsType.get(input.getStatisticsType()));
				CachedStatisticsValueHolder value = new CachedStatisticsValueHolder(id);
				// Source and user values are copied only when the repository holds them; absent
				// ones stay unset on the holder.
				if (input.getSourceValue() != null)
				{
					value.setSourceStatistics(input.getSourceValue(), input.getSourceTime());
				}
				if (input.getUserValue() != null)
				{
					value.setUserStatistics(input.getUserValue(), input.getUserTime());
				}
				value.setPolicy(StatisticsUsagePolicyType.get(input.getUsagePolicyType()));
				list.add(value);
			}
		}
		input.close();
		// now must sort the content
		Collections.sort(list,new ComparatorImpl());
	}

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getCatalogName()
     */
    @Override
    public String getCatalogName()
    {
        return catalogName;
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getColumnName()
     */
    @Override
    public String getColumnName()
    {
        // Like every getter below, this reads the current holder, so it is valid only after next()
        // has returned true.
        return value.getColumnName();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getSchemaName()
     */
    @Override
    public String getSchemaName()
    {
        return value.getSchemaName();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getSecondaryColumnName()
     */
    @Override
    public String getSecondaryColumnName()
    {
        return value.getSecondaryColumnName();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getSourceLastUpdateTime()
     */
    @Override
    public long getSourceLastUpdateTime()
    {
        return value.getSourceTime();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getSourceValue()
     */
    @Override
    public long getSourceValue()
    {
        return value.getSourceValue();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getStatisticsType()
     */
    @Override
    public StatisticsType getStatisticsType()
    {
        return value.getStatisticsType();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getTableName()
     */
    @Override
    public String getTableName()
    {
        return value.getTableName();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getUserLastUpdateTime()
     */
    @Override
    public long getUserLastUpdateTime()
    {
        return value.getUserTime();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getUserValue()
     */
    @Override
    public long getUserValue()
    {
        return value.getUserValue();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getValue()
     */
    @Override
    public long getValue()
    {
        return value.getValue();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getLastUpdateTime()
     */
    @Override
    public long getLastUpdateTime()
    {
        return value.getTime();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#getPolicy()
     */
    @Override
    public StatisticsUsagePolicyType getPolicy()
    {
        return value.getPolicy();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.RecordedStatisticsIterator#isSourceValueAvailable()
     */
    @Override
    public boolean isSourceValueAvailable()
    {
        return value.isSourceValueAvailable();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.RecordedStatisticsIterator#isUserValueAvailable()
     */
    @Override
    public boolean isUserValueAvailable()
    {
        return value.isUserValueAvailable();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#isValueAvailable()
     */
    @Override
    public boolean isValueAvailable()
    {
        return value.isValueAvailable();
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#close()
     */
    @Override
    public void close()
    {
        // Releases the remaining rows; next() and getList() read the list, so they are not to be
        // used after this.
        list = null;
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsIterator#next()
     */
    @Override
    public boolean next() throws MetaDataException
    {
        // The head is removed only after a row has been handed out. For example, with [A, B] the
        // first call keeps A and returns true, the second removes A and returns B, and the third
        // removes B and returns false.
        if (value != null)
        {
            list.remove(0);
        }
        if (list.isEmpty())
        {
            // When false is returned, value still refers to the last row handed out.
            return false;
        }
        value = list.get(0);
        return true;
    }

    public static class SchemaNameFilter implements Pattern<RStatistics>
    {
        String schemaName;

        public SchemaNameFilter(String schemaName)
        {
            this.schemaName = schemaName;
        }

        public boolean matches(RStatistics input)
        {
            // A row with a null schema gives false; the filter's own schema name must be non-null.
            return schemaName.equals(input.getSchemaName());
        }
    }

    public static class ColumnNameFilter implements Pattern<RStatistics>
    {
        String columnName;

        public ColumnNameFilter(String columnName)
        {
            this.columnName = columnName;
        }

        public boolean matches(RStatistics input)
        {
            // Matches on the row's primary column name only; the secondary column name is not
            // checked.
            return columnName.equals(input.getColumnName());
        }
    }

    public static class TypeFilter implements Pattern<RStatistics>
    {
        StatisticsType type;

        public TypeFilter(StatisticsType type)
        {
            this.type = type;
        }

        public boolean matches(RStatistics input)
        {
            // A null type accepts every row, so a TypeFilter built with null does not narrow the
            // result.
            if (type == null)
                return true;
            // The row's integer type code is converted with StatisticsType.get before comparing.
            return type.equals(StatisticsType.get(input.getStatisticsType()));
        }
    }

    public static class MultiCriteriaFilter implements Pattern<RStatistics>
    {
        List<Pattern<RStatistics>> filters = new ArrayList<Pattern<RStatistics>>();

        public boolean matches(RStatistics input)
        {
            // Every filter must accept the row, and the first rejection ends the check.
            for (Pattern<RStatistics> filter : filters)
            {
                if (!filter.matches(input))
                {
                    return false;
                }
            }
            // With no filters added, every row matches.
            return true;
        }

        public void addFilter(Pattern<RStatistics> filter)
        {
            filters.add(filter);
        }

    }

    /**
     * Returns the live list, which shrinks as next() advances and becomes null after close().
     */
    public List<CachedStatisticsValueHolder> getList()
    {
        return list;
    }

    /**
     * Used by {@link StatisticsIteratorImpl} to sort the statistics by schema, table and, for
     * distinct value statistics, column name
     */
    private class ComparatorImpl implements Comparator<CachedStatisticsValueHolder>
    {

        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(CachedStatisticsValueHolder o1, CachedStatisticsValueHolder o2)
        {
            // Orders by schema name, then by table name; connector ids are not compared.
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
            // With no iterator type, rows of the same table compare equal, and because
            // Collections.sort is stable they keep the order the repository returned them in.
            if (type == null)
                return 0;
            // The switch is on the iterator's type field, not on either entry's own type.
            switch (type)
            {
            case NB_DISTINCT_VALUES:
                // Only for distinct-value iterators are rows of one table further ordered by
                // column name; for example, columns B then A of table T come out as A then B.
                return o1.getColumnName().compareTo(o2.getColumnName());
            case CARDINALITY:
                // Cardinality and every other type leave same-table rows in input order.
                return 0;
            default :
                return 0;
            }
        }
    }

}
