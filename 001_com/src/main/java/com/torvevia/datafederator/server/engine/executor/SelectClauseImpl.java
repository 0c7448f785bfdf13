/*
 * Holds the select list sent to a wrapper as three parallel arrays: the expression text, the table
 * number and the column index of each column. A table number of 0 marks an expression that is not
 * a simple variable, and for such a column getTable and getColumn throw WrapperException instead
 * of returning a position. The public getters take 1-based column numbers, so col 1 reads element
 * 0.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.spi.wrapper.SelectClause;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.tracelog.TraceLog;

/**
 * Implementation of the SelectClause for an Fetch operator.
 */
public class SelectClauseImpl implements SelectClause {

    private String[] columnExpressions;
    private int[] columnTables;
    private int[] columnIndices;

    /**
     * The arrays are stored as given, without copying. The trace loop indexes all three by
     * position, so _columnTables and _columnIndices must be at least as long as
     * _columnExpressions.
     */
    SelectClauseImpl(
            final String[] _columnExpressions,
            final int[] _columnTables,
            final int[] _columnIndices) {
        this.columnExpressions = _columnExpressions;
        this.columnTables = _columnTables;
        this.columnIndices = _columnIndices;

        for (int i = 0; i < _columnExpressions.length; i++) {
            if (_columnTables[i] == 0) {
                TraceLog.S(
                        "Column expression "
                                + _columnExpressions[i]
                                + " is not a simple variable");
            } else {
                TraceLog.S(
                        "Column expression "
                                + _columnExpressions[i]
                                + " is from table T"
                                + _columnTables[i]
                                + " at position "
                                + _columnIndices[i]);
            }
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.SelectClause#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return columnExpressions.length;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.SelectClause#getColumnExpression(int)
     */
    @Override
    public String getColumnExpression(int col) {
        return columnExpressions[col - 1];
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.SelectClause#isSimpleVariable(int)
     */
    @Override
    public boolean isSimpleVariable(int col) {
        // Any nonzero table number counts as a simple variable. For example, columnTables {0, 2}
        // makes column 1 an expression and column 2 a variable of table T2.
        return columnTables[col - 1] != 0;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.SelectClause#getTable(int)
     */
    @Override
    public int getTable(int col) throws WrapperException {
        if (isSimpleVariable(col)) {
            return columnTables[col - 1];
        } else {
            throw new WrapperException(
                    "Column expression has no corresponding table");
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.SelectClause#getColumn(int)
     */
    @Override
    public int getColumn(int col) throws WrapperException {
        if (isSimpleVariable(col)) {
            // Returns the index exactly as stored at construction, with none of the 1-based shift
            // that is applied to col.
            return columnIndices[col - 1];
        } else {
            throw new WrapperException(
                    "Column expression has no corresponding table");
        }
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Joins only the expression texts with ", ", leaving out table and index data. For
        // example, {"A", "B+1"} gives "A, B+1".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < columnExpressions.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columnExpressions[i]);
        }
        return sb.toString();
    }

}
