/*
 * Describes the columns of a result set from parallel arrays of column names and java.sql.Types
 * codes, with optional per-column sizes and scales. Every per-column method takes a 1-based index
 * and checks it against the length of the name array, throwing a JdbcException on failure. It then
 * either returns a fixed answer or reads slot column-1 of the arrays. Display size, precision,
 * scale and type name come from LSJdbcHelper, which gets the stored type code and either the
 * supplied size or scale or -1 when that array is absent. The helper's
 * UnknownLeSelectTypeException is turned into a JdbcException. Only the name array sets the column
 * count, so any other array given must be at least as long.
 */
package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.UnknownLeSelectTypeException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Data set meta-data for the generic result set
 */
public class GenericResultSetMetaData extends AbstractResultSetMetaData
    implements ResultSetMetaData, LSResultSetMetaData {
    
    /**
     * Names of columns
     */
    private String[] columnNames;
    
    /**
     * Types of columns (java.sql.Types)
     */
    private int[] columnTypes;
    
    /**
     * Sizes of columns
     */
    private int[] columnSizes;
    
    /**
     * Scales of columns
     */
    private int[] columnScales;
    
    /**
     * Create meta-data with the given column names and types
     */
    public GenericResultSetMetaData(String[] columnNames, int[] columnTypes) {
        // The arrays are kept by reference, not copied, so later changes by the caller show
        // through in every getter.
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        // Null here is the signal that getColumnDisplaySize, getPrecision and getScale test to
        // pass -1 to the helper instead of a per-column value.
        columnSizes = null;
        columnScales = null;
    }

    /**
     * Create meta-data with the given column names, types, sizes, and scales
     */
    public GenericResultSetMetaData(String[] columnNames, int[] columnTypes,
    		int[] columnSizes, int[] columnScales) {
        // Sizes and scales are checked for null separately, so either may be null alone. Sizes
        // feed both display size and precision, while scales feed only getScale.
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.columnSizes = columnSizes;
        this.columnScales = columnScales;
    }

    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnCount()
     */
    public int getColumnCount()throws JdbcException {
        // The count depends on columnNames alone. A null name array makes this method and every
        // range check below fail with a NullPointerException rather than a JdbcException.
        return columnNames.length;
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isAutoIncrement(int)
     */
    public boolean isAutoIncrement(int column) throws JdbcException {
        // The same range test opens every per-column method: valid indexes run from 1 to the name
        // count. With three names, columns 0 and 4 throw and column 3 reads array slot 2.
        if(column >= 1 && column <= columnNames.length) {
            return false;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isCaseSensitive(int)
     */
    public boolean isCaseSensitive(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            return true;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isSearchable(int)
     */
    public boolean isSearchable(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            return false;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isCurrency(int)
     */
    public boolean isCurrency(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            return false;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isNullable(int)
     */
    public int isNullable(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            // The interface constant is returned for every valid column because no nullability is
            // held per column.
            return columnNullableUnknown;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isSigned(int)
     */
    public boolean isSigned(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            // Only DECIMAL, DOUBLE and INTEGER count as signed. BIT, VARCHAR, the date and time
            // types and any other code give false.
            return
                columnTypes[column - 1] == Types.DECIMAL ||
                columnTypes[column - 1] == Types.DOUBLE ||
                columnTypes[column - 1] == Types.INTEGER;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnDisplaySize(int)
     */
    public int getColumnDisplaySize(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            try {
            	// With sizes present, the column's own size goes to the helper. For example, a
            	// VARCHAR column built with size 50 asks for the display size of (VARCHAR, 50),
            	// while the four-argument constructor is the only way to get past the -1 branch.
            	if (columnSizes != null) {
            		return 
            			LSJdbcHelper.leSelectTypeColumnDisplaySize(columnTypes[column - 1], columnSizes[column - 1]);
            	} else {
            		return 
            			LSJdbcHelper.leSelectTypeColumnDisplaySize(columnTypes[column - 1], -1);
            	}
            } catch(UnknownLeSelectTypeException ulste) {
                // The helper's exception and its message are dropped, and only the stored type
                // code reaches the caller.
                throw new JdbcException("Unknown type " + columnTypes[column - 1]);
            }
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnLabel(int)
     */
    public String getColumnLabel(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            // Label and name read the same array, so no alias is kept apart from the column name.
            return columnNames[column - 1];
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnName(int)
     */
    public String getColumnName(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            return columnNames[column - 1];
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getSchemaName(int)
     */
    public String getSchemaName(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            // No schema, table or catalog is held, so each valid column reports an empty string
            // here and in the two similar methods below.
            return "";
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getPrecision(int)
     */
    public int getPrecision(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            try {
            	// Precision reads the same size array as the display size, so one declared size
            	// drives both answers.
            	if (columnSizes != null) {
            		return 
            			LSJdbcHelper.leSelectTypePrecision(columnTypes[column - 1], columnSizes[column - 1]);
            	} else {
            		return 
            			LSJdbcHelper.leSelectTypePrecision(columnTypes[column - 1], -1);
            	}
            } catch(UnknownLeSelectTypeException ulste) {
                throw new JdbcException("Unknown type " + columnTypes[column - 1]);
            }
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getScale(int)
     */
    public int getScale(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            try {
            	// Scale reads its own array, which can be null even when sizes were supplied, and
            	// then -1 is passed for every column.
            	if (columnScales != null) {
            		return 
            			LSJdbcHelper.leSelectTypeScale(columnTypes[column - 1], columnScales[column - 1]);
            	} else {
            		return 
            			LSJdbcHelper.leSelectTypeScale(columnTypes[column - 1], -1);
            	}
            } catch(UnknownLeSelectTypeException ulste) {
                throw new JdbcException("Unknown type " + columnTypes[column - 1]);
            }
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getTableName(int)
     */
    public String getTableName(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            return "";
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getCatalogName(int)
     */
    public String getCatalogName(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            return "";
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnType(int)
     */
    public int getColumnType(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            // The code is returned as stored, without a check. An unknown code only fails in
            // methods that ask LSJdbcHelper about it.
            return columnTypes[column - 1];
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#getColumnTypeName(int)
     */
    public String getColumnTypeName(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            try {
                return LSJdbcHelper.leSelectTypeName(columnTypes[column - 1]);
            } catch(UnknownLeSelectTypeException ulste) {
                // Unlike the other catch blocks, this message keeps the column index and the
                // helper's own message.
                throw new JdbcException("Cannot get the type name for type " + columnTypes[column - 1] + " (column " + column + "): " + ulste.getMessage());
            }
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isReadOnly(int)
     */
    public boolean isReadOnly(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            // Read-only is true while both writable checks below are false, so the three answers
            // agree for every valid column.
            return true;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isWritable(int)
     */
    public boolean isWritable(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            return false;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * @see com.torvevia.datafederator.common.api.LSResultSetMetaData#isDefinitelyWritable(int)
     */
    public boolean isDefinitelyWritable(int column) throws JdbcException{
        if(column >= 1 && column <= columnNames.length) {
            return false;
        } else {
            throw new JdbcException("Column " + column + " out of range");
        }
    }
    /**
     * always throw a JdbcNotImplementedException
     * 
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    /**
     * always throw a JdbcNotImplementedException
     */
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

}
