/*
 * Runs a statistics command and returns one result row per requested catalog, schema, table or
 * column entry. executeInternal takes the parsed entries grouped by catalog from
 * setInputStatisticsList. It drops entries that fail the privilege or existence checks into error
 * rows and passes each group's remaining entries to the subclass's executeSingleOperation. It then
 * adds the subclass's failure list, sorts the rows by name and wraps them in a BasicResultSet.
 * Subclasses supply parsing, the failure list and the per-catalog operation. The Columns enum
 * fixes the row layout shared by the tuple builders, the comparator and getResultType.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.clustermanager.ChangeStatisticsEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterEventFactory;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.request.parser.NameValuePair;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.UnknownLeSelectTypeException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolderImpl;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;
import com.sap.tracelog.TraceLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for statistics commands
 */
public abstract class AbstractStatisticsCommandHandler
    extends AbstractDefaultHandler

{
    /**
     * Result columns of a statistics command
     */
    enum Columns
    {
        /**
         * Declaration order sets each column's index through its ordinal. The tuple builders,
         * getColumnNames, getColumnTypes and NameComparator's fixed positions 0 to 3 all rely on
         * it, so moving a constant shifts every result column.
         */
        CATALOG(LeSelectTypes.VARCHAR),
        SCHEMA(LeSelectTypes.VARCHAR),
        TABLE(LeSelectTypes.VARCHAR),
        COLUMN(LeSelectTypes.VARCHAR),
        CARDINALITY(LeSelectTypes.DECIMAL),
        TIMESTAMP(LeSelectTypes.TIMESTAMP),
        USER_CARDINALITY(LeSelectTypes.DECIMAL),
        USER_TIMESTAMP(LeSelectTypes.TIMESTAMP),
        CONNECTOR_CARDINALITY(LeSelectTypes.DECIMAL),
        CONNECTOR_TIMESTAMP(LeSelectTypes.TIMESTAMP),
        POLICY(LeSelectTypes.VARCHAR),
        SUCCESS(LeSelectTypes.BIT),
        EXCEPTION(LeSelectTypes.VARCHAR);

        private int columnType;

        Columns(int t)
        {
            columnType = t;
        }

        int getColumnType()
        {
            return columnType;
        }

        String getColumnName()
        {
            return name();
        }

        int getColumnIndex()
        {
            return ordinal();
        }

        /**
         * The index is zero-based and maps straight onto the declaration order; an index outside 0
         * to count()-1 throws ArrayIndexOutOfBoundsException.
         */
        static Columns getColumn(int index)
        {
            return values()[index];
        }

        static String[] getColumnNames()
        {
            String[] columnNames = new String[values().length];

            // Each name goes into the slot given by its ordinal, so this array lines up with
            // getColumnTypes() and with the tuples built below.
            for (Columns c : values()) {
                columnNames[c.getColumnIndex()] = c.getColumnName();
            }
            return columnNames;
        }

        static int[] getColumnTypes()
        {
            int[] columnTypes = new int[values().length];

            for (Columns c : values()) {
                columnTypes[c.getColumnIndex()] = c.getColumnType();
            }
            return columnTypes;
        }

        static int count()
        {
            return values().length;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torvevia.datafederator.server.engine.request.handler.AbstractDefaultHandler#executeInternal()
     */
    final protected LSResultSet executeInternal()
        throws LeSelectException
    {
        // Each inner list holds the entries of one catalog, so a whole group can be handed to
        // executeSingleOperation at once.
        List<List<InputStatisticsValueHolder>> inputList = setInputStatisticsList();
        DatabaseMetaData dbMM = MetaDataManager.getInstance()
            .getDatabaseMetaData(getQueryContext().getQuerySession());

        // The sum only presizes the result list. Rows from the failure list can push it past this
        // count, and the list then grows.
        int count = 0;

        for (int i = 0; i < inputList.size(); i++) {
            count += inputList.get(i).size();
        }

        List<String[]> result = new ArrayList<String[]>(count);

        for (List<InputStatisticsValueHolder> l : inputList) {
            try {
                // Entries can be removed while this loop runs, so it uses an index rather than an
                // iterator.
                for (int vIndex = 0; vIndex < l.size(); vIndex++) {
                    InputStatisticsValueHolder value = l.get(vIndex);

                    // Each entry is checked for catalog access. A refused entry becomes an error
                    // row and leaves the group, so executeSingleOperation never sees it.
                    // Decrementing vIndex rechecks the slot the next entry shifted into: for
                    // [a,b,c] with b refused at index 1, c moves to index 1, vIndex drops to 0 and
                    // the loop brings it back to 1.
                    if (! getQueryContext().getConnectionContext().checkAuthorization(DBAction.ACCESS_CATALOG,
                                    value.getCatalogName())) {
                        String errorMessage = MessageHelper
                                        .format(RequestHandlerExceptionHelper.COMPONENT,
                                                        getQueryContext().getConnectionContext().getLocale(),
                                                        "INSUFFICIENT_PRIVILEGE", new Object[]
                                                                        { getRequest().getName() });
                        result.add(buildErrorTuple(value, errorMessage));
                        l.remove(value);
                        vIndex--;
                        continue;
                    }

                    // checks if a column, a table or a catalog event exists
                    // ------------------------------------
                    // WARNING: the presence of a catalog
                    // does not mean that is allowed to grand available tables
                    // present in that catalog.
                    // In this case, at execution time an exception will be thrown.
                    try {
                        // A null column name marks a table-level entry, so only the table's
                        // existence is checked; otherwise the column must also exist.
                        if (value.getColumnName() == null) {
                            dbMM.checkTable(value.getCatalogName(), value.getSchemaName(), value
                                            .getTableName());
                        }
                        else {
                            dbMM.checkColumn(value.getCatalogName(), value.getSchemaName(), value
                                            .getTableName(), value.getColumnName());
                        }
                    }
                    catch (MetaDataException err) {
                        result.add(buildErrorTuple(value, err.getLocalizedMessage()));
                        l.remove(value);
                        vIndex--;
                        continue;
                    }
                }

                if (!l.isEmpty()) {
                    // Every entry in a group has the same catalog, so the first entry's catalog
                    // stands for the whole group. The call is skipped when every entry was removed
                    // above.
                    List<? extends StatisticsValueHolder> statistics = executeSingleOperation(l
                                    .get(0).getCatalogName(), l);

                    // An empty statistics list produces neither success rows nor a cluster event.
                    if (! statistics.isEmpty()) {
                        // create the result
                        for (StatisticsValueHolder stat : statistics) {
                            String[] tuple = buildSuccessTuple(stat);
                            result.add(tuple);
                        }

                      //  Send clusterManager command
                      ChangeStatisticsEvent event = ClusterEventFactory.createChangeStatisticsEvent(statistics.get(0).getConnectorId(),
                             MetaDataManager.getInstance().getStatisticsManager().getVersion(statistics.get(0).getConnectorId()));
                        // One event per group is sent to the cluster. It carries the connector id
                        // of the first statistic and the statistics manager's current version for
                        // that connector.
                        ClusterManager.getInstance().propagateInvalidateCommand(ClusterEventFactory
                        .createRequest(event).getRequest());
                    }
                }
            }
            catch (LeSelectException err) {
                // Only entries still in the group get this error row, because removed entries
                // already have one. Success rows added before the exception stay in the result.
                for (int vIndex = 0; vIndex < l.size(); vIndex++) {
                    InputStatisticsValueHolder value = l.get(vIndex);
                    String[] tuple = buildErrorTuple(value, err.getLocalizedMessage());
                    result.add(tuple);
                }
            }

            // add the invalid parameter
            List<InputStatisticsValueHolder> invalidParamList = getFailureList();

            // getFailureList is called for every catalog group; it is emptied once added, so a
            // group that does not execute does not add the failures of the previous one again.
            if (invalidParamList != null) {
                // Each failed parameter becomes an error row, with its value used as the message.
                // Clearing the list afterwards keeps the next catalog group from adding the same
                // rows again.
                for (int i = 0; i < invalidParamList.size(); i++) {
                    result.add(buildErrorTuple(invalidParamList.get(i), invalidParamList.get(i)
                                    .getValue()));
                }
                invalidParamList.clear();
            }
        }

        // Cancellation is checked only once every group has run. A pending cancel then discards
        // all collected rows and throws instead of returning them.
        if (getQueryContext().isCanceling()) {
            cancel();
            throw QueryEngineExceptionHelper.queryCanceled();
        }

        // Rows are sorted by catalog, schema, table and column, so the output order does not
        // depend on grouping or on the order of execution.
        sortByName(result);

        // The rows become the two-dimensional array that BasicResultSet expects, one String[] per
        // row in the Columns layout.
        String[][] resultArray = result.toArray(new String[result.size()][]);

        BasicResultSet rs = new BasicResultSet(getQueryContext(), Columns.getColumnNames(), Columns
                        .getColumnTypes(), resultArray);

        return rs;
    }

    /**
     *
     * @param value
     * @return tuple containing success, message is empty
     */
    protected String[] buildSuccessTuple(StatisticsValueHolder value)
    {
        // Slots for values that are not available stay null. For example, a holder with only a
        // source value fills CONNECTOR_CARDINALITY and CONNECTOR_TIMESTAMP, while CARDINALITY,
        // TIMESTAMP and the USER pair stay null.
        String[] tuple = new String[Columns.values().length];
        tuple[Columns.CATALOG.getColumnIndex()] = value.getCatalogName();
        tuple[Columns.SCHEMA.getColumnIndex()] = value.getSchemaName();
        tuple[Columns.TABLE.getColumnIndex()] = value.getTableName();
        tuple[Columns.COLUMN.getColumnIndex()] = value.getColumnName();

        if (value.isValueAvailable()) {
            // The number is turned into a string by concatenation. The millisecond time is written
            // with Timestamp.toString, which uses the yyyy-mm-dd hh:mm:ss.fffffffff form.
            tuple[Columns.CARDINALITY.getColumnIndex()] = value.getValue() + "";
            tuple[Columns.TIMESTAMP.getColumnIndex()] = new Timestamp(value.getTime())
                            .toString();
        }

        if (value.isSourceValueAvailable()) {
            tuple[Columns.CONNECTOR_CARDINALITY.getColumnIndex()] = value.getSourceValue() + "";
            tuple[Columns.CONNECTOR_TIMESTAMP.getColumnIndex()] = new Timestamp(value.getSourceTime())
                            .toString();
        }

        if (value.isUserValueAvailable()) {
            tuple[Columns.USER_CARDINALITY.getColumnIndex()] = value.getUserValue() + "";
            tuple[Columns.USER_TIMESTAMP.getColumnIndex()] = new Timestamp(value
                            .getUserTime()).toString();
        }

        // The policy enum constant's name is stored as text in the VARCHAR POLICY column.
        tuple[Columns.POLICY.getColumnIndex()] = value.getPolicy().name();

        tuple[Columns.SUCCESS.getColumnIndex()] = "true";
        tuple[Columns.EXCEPTION.getColumnIndex()] = null;

        return tuple;
    }

    /**
     *
     * @param value
     * @param msg
     * @return tuple for error i.e. success is false and msg non empty
     */
    protected String[] buildErrorTuple(InputStatisticsValueHolder value,
                    String msg)
    {
        // An error row fills only the four name columns, SUCCESS as "false" and EXCEPTION with the
        // message. All cardinality, timestamp and policy slots stay null.
        String[] tuple = new String[Columns.values().length];
        tuple[Columns.CATALOG.getColumnIndex()] = value.getCatalogName();
        tuple[Columns.SCHEMA.getColumnIndex()] = value.getSchemaName();
        tuple[Columns.TABLE.getColumnIndex()] = value.getTableName();
        tuple[Columns.COLUMN.getColumnIndex()] = value.getColumnName();

        tuple[Columns.SUCCESS.getColumnIndex()] = "false";
        tuple[Columns.EXCEPTION.getColumnIndex()] = msg;

        return tuple;
    }

    /**
     * Method to parse the parameter.
     *
     * @throws JavaCCException
     */
    protected abstract List<NameValuePair> parseParameter()
        throws JavaCCException;

    /** get failed list */
    protected abstract List<InputStatisticsValueHolder> getFailureList();

    /**
     * Parses the parameter and groups the inputs by catalog name. Can be overridden to parse the parameter by hand
     * instead of going through the JavaCC parser.
     */
    protected List<List<InputStatisticsValueHolder>> setInputStatisticsList()
        throws LeSelectException
    {
        // Parse the parameter
        //--------------------
        List<NameValuePair> list = parseParameter();

        // Convert the list result in a set of List<InputStatisticsValueHolder>
        //--------------------
        HashMap<String, List<InputStatisticsValueHolder>> map = new HashMap<String, List<InputStatisticsValueHolder>>();
        // Groups are kept in a list in the order their catalog is first met; the map only finds a
        // catalog's existing group.
        List<List<InputStatisticsValueHolder>> parameterList = new ArrayList<List<InputStatisticsValueHolder>>();
        // All entries of one command share this single timestamp.
        long timstamp = System.currentTimeMillis();

        while (! list.isEmpty()) {
            // Pairs are taken from the end, which empties the parsed list and meets catalogs in
            // reverse parse order.
            NameValuePair pair = list.remove(list.size() - 1);
            List<InputStatisticsValueHolder> subList = map.get(pair.getName()[0]);

            if (subList == null) {
                subList = new ArrayList<InputStatisticsValueHolder>();
                parameterList.add(subList);
                map.put(pair.getName()[0], subList);
            }

            InputStatisticsValueHolderImpl inputStatistic = new InputStatisticsValueHolderImpl();

            // The cases fall through on purpose, so a longer name also sets every shorter part. A
            // four-part name [c,s,t,col] sets column col, table t, schema s and catalog c, and a
            // one-part name sets only the catalog.
            switch (pair.getName().length) {
                case 5:
                    inputStatistic.setSecondaryColumnName(pair.getName()[4]);

                case 4:
                    inputStatistic.setColumnName(pair.getName()[3]);

                case 3:
                    inputStatistic.setTableName(pair.getName()[2]);

                case 2:
                    inputStatistic.setSchemaName(pair.getName()[1]);

                case 1:
                    inputStatistic.setCatalogName(pair.getName()[0]);
            }

            inputStatistic.setValue(pair.getValue());
            inputStatistic.setTime(timstamp);

            subList.add(inputStatistic);
        }

        return parameterList;
    }

    /**
     * Method to execute the command
     *
     * @param catalogName
     * @param statValVectors
     * @return list of records successful or not with error message
     * @throws LeSelectException
     */
    protected abstract List<? extends StatisticsValueHolder> executeSingleOperation(String catalogName,
        List<? extends InputStatisticsValueHolder> statValVectors)
        throws LeSelectException;

    /*
     * (non-Javadoc)
     *
     * @see com.torvevia.datafederator.server.engine.request.RequestHandler#getResultType()
     */
    public ResultType getResultType()
    {
        // Column metadata is built on demand from the Columns enum, with zero-based column
        // indexes.
        return new ResultType()
        {
            public int getColumnCount()
            {
                return Columns.count();
            }

            public int getColumnDisplaySize(int column)
            {
                // Display size, size, precision and scale are all derived from the wrapped type
                // returned by getColumnType, with -1 passed as the second argument.
                return LSJdbcHelper.wrapperTypeColumnDisplaySize(getColumnType(column), -1);
            }

            public String getColumnName(int column)
            {
                return Columns.getColumn(column).getColumnName();
            }

            public int getColumnSize(int column)
            {
                return LSJdbcHelper.wrapperTypeColumnSize(getColumnType(column), -1);
            }

            public QualifiedName getColumnTable(int column)
            {
                // The result columns belong to no table, so no qualified name is returned.
                return null;
            }

            public int getColumnType(int column)
            {
                // An unknown LeSelect type or an invalid argument is logged, and -1 is returned
                // instead of an exception.
                try {
                    return LSJdbcHelper.leSelectTypeToWrapperType(Columns.getColumn(column)
                                    .getColumnType());
                }
                catch (UnknownLeSelectTypeException e) {
                    TraceLog.Error(e, e.getLocalizedMessage());
                    return -1;
                }
                catch (IllegalArgumentException e) {
                    TraceLog.Error(e, e.getLocalizedMessage());
                    return -1;
                }
            }

            public int getPrecision(int column)
            {
                return LSJdbcHelper.wrapperTypePrecision(getColumnType(column), -1);
            }

            public int getScale(int column)
            {
                return LSJdbcHelper.wrapperTypeScale(getColumnType(column), -1);
            }
        };
    }

    private void sortByName(List<String[]> input)
    {
        // The list is sorted in place with the comparator below.
        Collections.sort(input, new NameComparator());
    }

    private class NameComparator
        implements Comparator<String[]>
    {
        public int compare(String[] o1,
            String[] o2)
        {
            // Positions 0, 1 and 2 are CATALOG, SCHEMA and TABLE, compared with String.compareTo
            // and in that order; the first difference decides.
            int result = o1[0].compareTo(o2[0]);

            if (result != 0) {
                return result;
            }

            result = o1[1].compareTo(o2[1]);

            if (result != 0) {
                return result;
            }

            result = o1[2].compareTo(o2[2]);

            if (result != 0) {
                return result;
            }

            // A null column marks a table-level row. It sorts before every row of the same table
            // that names a column, and two null columns compare equal.
            if (o1[3] == null) {
                return (o2[3] == null) ? 0 : - 1;
            }

            if (o2[3] == null) {
                return 1;
            }

            return o1[3].compareTo(o2[3]);
        }
    }
}
