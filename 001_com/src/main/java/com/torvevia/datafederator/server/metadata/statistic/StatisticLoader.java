/*
 * Loads one statistic from the repository for a cache key. It fetches every statistics row of the
 * key's table and picks the first row whose type and names all equal the key's. It then copies
 * that row's source value, user value and usage policy into a new value holder. Once the
 * repository cursor has been opened, it is closed on every path.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.cache.Loader;
import com.torvevia.datafederator.server.metadata.repository.RStatistics;
import com.torvevia.datafederator.server.metadata.repository.StatisticsRepository;

public class StatisticLoader implements Loader<StatisticID, CachedStatisticsValueHolder>
{

    /**
     * Read only by load; it is the source of every row this loader sees.
     */
    StatisticsRepository repository;

    public StatisticLoader(StatisticsRepository repository)
    {
        this.repository = repository;
    }

    public CachedStatisticsValueHolder load(StatisticID key) throws MetaDataException
    {
        CachedStatisticsValueHolder value = new CachedStatisticsValueHolder(key);
        RStatistics rStat = null;
        try
        {
            // The repository is queried by connector, schema and table only; column, secondary
            // column and type are matched row by row below.
            rStat = repository.getTableStatistics(key.getConnectorID(), key.getSchemaName(), key.getTableName());
            while (rStat.next())
            {
                // The stored type is an int code, so the key's type is converted with toInt; names
                // use null-safe equality, so a table-level key with null column names matches only
                // rows whose column names are also null.
                if (rStat.getStatisticsType() == key.getStatisticsType().toInt() 
                        && areEqual(rStat.getSecondaryColumnName(), key.getSecondaryColumnName())
                        && areEqual(rStat.getColumnName(),key.getColumnName())
                        && areEqual(rStat.getTableName(), key.getTableName())
                        && areEqual(rStat.getSchemaName(), key.getSchemaName())
                        && areEqual(rStat.getConnectorId(), key.getConnectorID()))
                {
                    
                    // Fill the value holder with the repository data
                    if (rStat.getSourceValue() != null)
                    {
                        value.setSourceStatistics(rStat.getSourceValue(), rStat.getSourceTime());
                    }
                    if (rStat.getUserValue() != null)
                    {
                        value.setUserStatistics(rStat.getUserValue(), rStat.getUserTime());
                    }

                    value.setPolicy(StatisticsUsagePolicyType.get(rStat.getUsagePolicyType()));
                    // The first matching row wins, and any later duplicates for the same key are
                    // not read.
                    return value;
                }
            }
        }
        finally
        {
            if (rStat != null)
            {
                rStat.close();
            }
        }
        // With no matching row, the holder carries only its key, and no source value, user value
        // or policy is set on it here.
        return value;
    }
    
    /**
     * Null-safe string equality, for example (null, null) gives true, (null, "A") gives false and
     * ("A", null) gives false through String.equals.
     */
    private boolean areEqual(String v1,String v2)
    {
        if(v1 == null)
        {
            if(v2 == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return v1.equals(v2);
        }
    }

}
