package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.server.engine.request.parser.NameValuePair;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ColumnIterator;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolderImpl;
import com.torvevia.datafederator.server.metadata.MetaDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handler for "refresh all cardinalities" requests. It computes all column and
 * table cardinalities for all columns and table in the parameter list
 */

public class RefreshAllCardinalitiesHandler extends RefreshCardinalityHandler
{

    /*
     * (non-Javadoc)
     * 
     * @seecom.businessobjects.datafederator.server.engine.request.handler.
     * AbstractStatisticsCommandHandler# setInputStatisticsList()
     */
    @Override
    protected List<List<InputStatisticsValueHolder>> setInputStatisticsList() throws LeSelectException
    {
        // it iterates over parse parameter in reverse order, and keeps only
        // the table entries (those without a column name)
        // name parts: 0 = catalog, 1 = schema, 2 = table, 3 = column
        
        List<NameValuePair> list = parseParameter();
        // Groups table entries by catalog name, so each catalog gets one inner list in the result
        // and each list is appended only once.
        HashMap<String, List<InputStatisticsValueHolder>> map = new HashMap<String, List<InputStatisticsValueHolder>>();
        List<List<InputStatisticsValueHolder>> parameterList = new ArrayList<List<InputStatisticsValueHolder>>();
        InputStatisticsValueHolderImpl statInputValue;
        long timstamp = System.currentTimeMillis();

        while (!list.isEmpty())
        {

            // Removing from the end walks the parsed parameters in reverse order and empties the
            // list, which ends the loop.
            NameValuePair pair = list.remove(list.size() - 1);

            // Only table entries are kept; any pair that names a column is dropped here.
            if (pair.getName()[3] == null)
            {
                List<InputStatisticsValueHolder> lst = map.get(pair.getName()[0]);

                // The first table seen for a catalog creates that catalog's list; later tables of
                // the same catalog append to it.
                if (lst == null)
                {
                    lst = new ArrayList<InputStatisticsValueHolder>();
                    parameterList.add(lst);
                    map.put(pair.getName()[0], lst);
                }

                statInputValue = new InputStatisticsValueHolderImpl();
                statInputValue.setTableName(pair.getName()[2]);
                statInputValue.setSchemaName(pair.getName()[1]);
                statInputValue.setCatalogName(pair.getName()[0]);
                statInputValue.setValue(pair.getValue());
                // Every table entry of one request shares the same timestamp.
                statInputValue.setTime(timstamp);
                lst.add(statInputValue);
                // The column entries are added right after their table entry, so each list holds a
                // table followed by its columns.
                addStatisticsForColumns(lst, statInputValue);
            }
        }
        return parameterList;
    }

    /**
     * for a given table entry, adds a column cardinality entry
     * for each column of the table
     * 
     * @param input the input list
     * @param lastEntry the entry related to the table
     * @throws LeSelectException if an underlying exception occurs 
     */
    private void addStatisticsForColumns(List<InputStatisticsValueHolder> input, InputStatisticsValueHolder lastEntry)
            throws LeSelectException
    {

        // Column entries are added only for a table entry; an entry that already names a column
        // adds nothing.
        if (lastEntry.getColumnName() == null)
        {
            MetaDataManager metadataManager = MetaDataManager.getInstance();
            DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary(getQueryContext().getQuerySession());
            // Each column entry carries the names reported by the column iterator and has no value
            // or time set.
            ColumnIterator itCols = metadata.getColumns(lastEntry.getCatalogName(), lastEntry.getSchemaName(), lastEntry.getTableName());
            InputStatisticsValueHolderImpl statInputValue;
            while (itCols.next())
            {
                statInputValue = new InputStatisticsValueHolderImpl();
                statInputValue.setCatalogName(itCols.getCatalogName());
                statInputValue.setSchemaName(itCols.getSchemaName());
                statInputValue.setTableName(itCols.getTableName());
                statInputValue.setColumnName(itCols.getColumnName());
                input.add(statInputValue);
            }
        }
    }

}
