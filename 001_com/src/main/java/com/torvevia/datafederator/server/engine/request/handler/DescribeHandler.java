package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.Util;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.request.Option;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.engine.request.RequestType;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.UnknownLeSelectTypeException;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;

import java.sql.Types;

/**
 * This handler returns a description of the given SQL query.
 * 
 * It both supports standard Describe and DescribeNative in the case that the
 * request start with DescribeNative all the connector requests must be
 * translated in CCL commands. Otherwise the request can be directly submitted
 * to the query engine.
 * 
 * The returned result set is a collection of tuples that describe the columns
 * returned by the input SQL statement. Example for 'select * from products':
 * 
 * Name Type TypeName Size Precision PRODUCTNUMBER 3 Integer - 9 10 NAME 7
 * VARIABLE STRING 50 0 PRODUCTLINE 3 INTEGER - 9 10 PRICE 8 DOUBLE - 15 17
 * AVAILABLE 2 FLAG - 9 10
 */
public class DescribeHandler extends AbstractDefaultHandler {

    /**
     * The name of the connector that the describe native request should be
     * sent. The value of the connector is the first parameter of the CCL
     * command sent to the connector.
     */
    public final static String CONNECTOR_NAME = "connector";

    /**
     * The declaration order fixes each column's position, since getColumnIndex is the ordinal;
     * reordering constants changes both the header arrays and where convertResultTypeToResultSet
     * writes each value.
     */
    enum Columns {
        NAME(Types.VARCHAR), TYPE(Types.INTEGER), TYPENAME(Types.VARCHAR), SIZE(
                Types.INTEGER), PRECISION(Types.INTEGER);

        private int columnType;

        Columns(int columnType) {
            this.columnType = columnType;
        }

        int getColumnType() {
            return this.columnType;
        }

        String getColumnName() {
            return name();
        }

        int getColumnIndex() {
            return ordinal();
        }

        /**
         * Throws ArrayIndexOutOfBoundsException for an index below zero or at least count().
         */
        static Columns getColumn(int columnIndex) {
            return Columns.values()[columnIndex];
        }

        /**
         * Names are placed by ordinal, so index i of this array always matches index i of
         * getColumnTypes().
         */
        static String[] getColumnNames() {
            Columns[] columns = Columns.values();
            String[] columnNames = new String[columns.length];
            for (Columns c : columns) {
                columnNames[c.getColumnIndex()] = c.getColumnName();
            }
            return columnNames;
        }

        static int[] getColumnTypes() {
            Columns[] columns = Columns.values();
            int[] columnTypes = new int[columns.length];
            for (Columns c : columns) {
                columnTypes[c.getColumnIndex()] = c.getColumnType();
            }
            return columnTypes;
        }

        static int count() {
            return Columns.values().length;
        }
    }

    private PreparedRequestResultType resultType;

    public DescribeHandler() {
        super();
    }

    /**
     * {@inheritDoc}
     * 
     * When this method is called the request parser must have set the
     * connector name in the options with the key
     * {@value DescribeHandler#CONNECTOR_NAME}
     */
    @Override
    protected LSResultSet executeInternal() throws LeSelectException {

        // Any request name other than DESCRIBE, compared case-insensitively, is handled as a
        // describe native.
        boolean describeNative = !getRequest().getName()
                .equalsIgnoreCase(RequestType.DESCRIBE.name());

        String query = getRequest().getQuery();

        LSResultSet result = null;

        if (describeNative) {
            // It must be a CCL describe native, create the corresponding CCL
            // command
            Option connector = getRequest().getOption(CONNECTOR_NAME);

            // The connector option is required only on the native path; a plain describe ignores
            // it.
            if (connector == null) {
                throw RequestHandlerExceptionHelper.missingConnectorName();
            }

            // Both the connector name and the query are placed inside single-quoted literals, so
            // each goes through doEscapeSimpleQuoted before concatenation. For example, connector
            // "c" and query "select 1" give Call DescribeNative('c','select 1').
            String call = "Call DescribeNative('"
                    + Util.doEscapeSimpleQuoted(connector.getString()) + "','"
                    + Util.doEscapeSimpleQuoted(query) + "')";

            RequestHandler handler = getQueryEngine().getRequestHandler(
                    getQueryContext().getConnectionContext().getConnection(),
                    call, getQueryContext().getObserver());

            // If execute throws, close is not reached on this handler.
            result = handler.execute();
            handler.close();

        } else {
            RequestHandler handler = getQueryEngine().getRequestHandler(
                    getQueryContext().getConnectionContext().getConnection(),
                    query, getObserver());

            // The query is only prepared, not executed, so its column types are known without
            // fetching any rows.
            handler.prepare();

            ResultType resultType = handler.getResultType();

            // The conversion reads from the inner handler's result type, so it runs before that
            // handler is closed.
            result = convertResultTypeToResultSet(resultType);

            handler.close();
        }

        return result;
    }

    private LSResultSet convertResultTypeToResultSet(ResultType input)
            throws UnknownLeSelectTypeException, UnknownWrapperTypeException {

        // One row per column of the described query; a query with zero columns yields an empty
        // result set with the five header columns.
        String[][] tuples = new String[input.getColumnCount()][];

        for (int i = 0; i < input.getColumnCount(); i++) {
            tuples[i] = new String[Columns.count()];

            tuples[i][Columns.NAME.getColumnIndex()] = input.getColumnName(i);

        	// The wrapper type is mapped once and reused, so TYPE and TYPENAME always describe the
        	// same type; an unmappable type aborts the whole describe.
        	int leSelectType = LSJdbcHelper.wrapperTypeToLeSelectType(input.getColumnType(i));
        	tuples[i][Columns.TYPE.getColumnIndex()] = Integer.toString(leSelectType);
            tuples[i][Columns.TYPENAME.getColumnIndex()] = LSJdbcHelper.leSelectTypeName(leSelectType);

            tuples[i][Columns.SIZE.getColumnIndex()] = Integer.toString(input.getColumnSize(i));

            tuples[i][Columns.PRECISION.getColumnIndex()] = Integer
                    .toString(input.getPrecision(i));
        }

        BasicResultSet result = new BasicResultSet(this.getQueryContext(),
                Columns.getColumnNames(), Columns.getColumnTypes(), tuples);

        return result;
    }

    @Override
    public ResultType getResultType() {

        // Built once and cached; later calls return the same instance.
        if (this.resultType != null) {
            return this.resultType;
        }

        this.resultType = new PreparedRequestResultType(Columns.count());

        // Columns are added in the same order as the Columns enum so positions match the rows
        // built in convertResultTypeToResultSet; 4 is used for the string columns and 1 for the
        // integer ones.
        resultType.addColumn(new ColumnType(Columns.NAME.name(), 4,
                -1, -1, -1));
        resultType.addColumn(new ColumnType(Columns.TYPE.name(), 1,
                -1, -1, -1));
        resultType.addColumn(new ColumnType(Columns.TYPENAME.name(),
                4, -1, -1, -1));
        resultType.addColumn(new ColumnType(Columns.SIZE.name(), 1,
                -1, -1, -1));
        resultType.addColumn(new ColumnType(Columns.PRECISION.name(),
                1, -1, -1, -1));

        return this.resultType;
    }
}
