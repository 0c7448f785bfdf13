package com.torvevia.datafederator.server.engine.commands;

import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple <code>LSResultSet</code> implementation which provides for dynamically adding elements to an internal list.
 * 
 */
public class MutableResultSet extends BasicResultSet {
    /**
     * Create a new MutableResultSet. It needs a ServerQueryContext, the name of the columns, and their types.
     */
    public MutableResultSet(ServerQueryContext qc, String[] columnNames, int[] columnTypes) {
        super(qc, columnNames, columnTypes, (String[][]) null);
        tuples = new ArrayList<Object[]>();
    }

    /**
     * Create a new MutableResultSet. It needs a ServerQueryContext, and the name of the columns.
     */
    public MutableResultSet(ServerQueryContext qc, String... columnNames) {
        // Every column is declared as VARCHAR, one per given name.
        super(qc, columnNames, getDefaultColumnTypes(columnNames.length), (String[][]) null);
        tuples = new ArrayList<Object[]>();
    }

    /**
     * Create a new MutableResultSet with column names C1, C2... We guess column types and column number from the first tuple in the list
     */
    public MutableResultSet(ServerQueryContext qc, List<Object[]> tuples) {
        // Both the column names and the types come from the first tuple; with no tuples the result
        // set has one column, C1.
        super(qc, getDefaultColumnNames(tuples), getDefaultColumnTypes(tuples), (String[][]) null);

        if (tuples == null) {
            this.tuples = new ArrayList<Object[]>(0);
        }
        else {
            // The caller's list is kept, not copied, so later changes to it show up in the result
            // set.
            this.tuples = tuples;
        }
    }

    /**
     * Remove the tuple at the given index, if it exists.
     */
    public void delete(int index) {
        // Negative indexes are not guarded and throw from the list.
        if (index < tuples.size()) {
            tuples.remove(index);
        }
    }

    /**
     * Build the list of default column names.
     * 
     * @param tuples Data used to guess the number of columns.
     * @return Array of string with column names C1, C2 ... Cn
     */
    private static String[] getDefaultColumnNames(List<Object[]> tuples) {
        int count = 1;

        if (tuples != null && tuples.size() > 0) {
            // This does not check for a null first tuple, unlike getDefaultColumnTypes, so a null
            // first tuple throws here.
            count = tuples.get(0).length;
        }

        String[] columnNames = new String[count];
        for (int i = 0; i < count; i++) {
            columnNames[i] = "C" + (i + 1);
        }

        return columnNames;
    }

    /**
     * Build the list of column types.
     * 
     * @param tuples input data used to guess the number of columns
     * @return Array of ints from java.sql.Types corresponding to all columns of type VARCHAR
     */
    private static int[] getDefaultColumnTypes(List<Object[]> tuples) {
        int count = 1;

        if (tuples != null && tuples.size() > 0 && tuples.get(0) != null) {
            count = tuples.get(0).length;
        }

        int[] columnTypes = new int[count];

        for (int i = 0; i < count; i++) {
            columnTypes[i] = java.sql.Types.VARCHAR;
        }

        return columnTypes;
    }

    /**
     * Build the list of default column types.
     * 
     * @param n number of columns
     * @return Array of java.sql.Types corresponding to all columns of type VARCHAR
     */
    private static int[] getDefaultColumnTypes(int n) {
        int[] columnTypes = new int[n];

        for (int i = 0; i < n; i++) {
            columnTypes[i] = java.sql.Types.VARCHAR;
        }

        return columnTypes;
    }

    /**
     * Append a tuple
     */
    public void append(Object[] tuple) {
        tuples.add(tuple);
    }

    /**
     * If there is exactly only one string, this is the easy way to add it.
     */
    public void append(String tuple) {
        tuples.add(new Object[]{tuple});
    }

    /**
     * Append an array (list) of tuples.
     */
    public void append(List<Object[]> input) {
        tuples.addAll(input);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() {
        // The cursor starts at -1, so the first next() moves onto row 0; every row read adds one
        // to the query's row count.
        boolean hasMore = ++currentRowIndex < tuples.size();

        if (hasMore) {
            queryContext.getQueryInfo().incrementNbRows();
        }

        return hasMore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(int columnIndex) throws JdbcException {
        // Column indexes are 1-based: for a 3-value tuple, 1 to 3 are valid and 4 or 0 throw.
        if (columnIndex > tuples.get(currentRowIndex).length || columnIndex < 1) {
            throw new JdbcException("Column " + columnIndex + " out of range");
        }

        Object value = tuples.get(currentRowIndex)[columnIndex - 1];

        if (value == null) {
            wasNull = true;
            return null;
        }

        wasNull = false;

        return value.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        super.close();
        // Dropping the list means any read after close throws.
        tuples = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean wasNull() {
        return wasNull;
    }

    protected List<Object[]>    tuples;
    protected int               currentRowIndex = -1;
    protected boolean           wasNull         = false;
}
