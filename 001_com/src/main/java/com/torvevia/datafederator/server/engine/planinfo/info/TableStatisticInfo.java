/*
 * Converts an optimizer StatisticsAnnotation into a table cardinality and one ColumnStatisticInfo
 * per annotated column, in the annotation's column order. Unknown distinct-value counts become
 * null.
 */
package com.torvevia.datafederator.server.engine.planinfo.info;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.ColumnInfo;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;

import java.util.ArrayList;
import java.util.List;

public class TableStatisticInfo
{
    //cardinality of table
    private Long cardinality;

    //list of column statistic information
    private List<ColumnStatisticInfo> columnStatisticInfos;

    /**
     * the constructor default
     */
    public TableStatisticInfo(StatisticsAnnotation annotation)
    {
        List<ColumnInfo<PlanVariable>> columns = annotation.getColumnsInfo();
        this.cardinality = annotation.getCardinality();
        // When the annotation has no column list, columnStatisticInfos stays null rather than
        // empty, so callers must check for null.
        if (columns != null)
        {
            this.columnStatisticInfos = new ArrayList<ColumnStatisticInfo>(columns.size());
            
            ColumnStatisticInfo columnStatInfo;
            for(int i=0;i<columns.size();i++)
            {
                columnStatInfo = new ColumnStatisticInfo();
                columnStatInfo.setColumnRef(new ColumnRef(columns.get(i).getVariable()));
                // The -1 sentinel becomes null, so consumers see "unknown" rather than a negative
                // count. For example, a count of 42 is stored as 42, while -1 is stored as null.
                Long nbValues;
                // -1 means the number of distinct values is unknown
                if (columns.get(i).getNbDistinctValues() == -1)
                {
                    nbValues = null;
                }
                else
                {
                    nbValues = columns.get(i).getNbDistinctValues();
                }
                columnStatInfo.setDistinctValueNumber(nbValues);
                this.columnStatisticInfos.add(columnStatInfo);
            }
        }
    }

    public Long getCardinality()
    {
        return cardinality;
    }
    
    public List<ColumnStatisticInfo> getColumnStatisticInfos() 
    {
        return columnStatisticInfos;
    }

}
