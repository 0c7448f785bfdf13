package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface defining the metadata for columns in a table.
 * This interface is used by the metadata access methods in {@link WrapperMetaData}.
 * It provides an iterator through the columns in a table, and methods
 * to access the information of each column.
 *
 * The following code fragment illustrates the order in which methods are expected to
 * be called on this interface to access the metadata of columns in a table.
 *
 *      ColumnsMetaData cmd = wrapperMetaData.getColumnsMetaData( catalog, schema, table );
 *      if( cmd != null ) {
 *          while( cmd.next() ) {
 *              String columnName = cmd.getColumnName();
 *              String columnDescription = cmd.getColumnDescription();
 *              int columnType = cmd.getColumnType();
 *              ...
 *          }
 *          cmd.close();
 *      }
 */
public interface ColumnsMetaData
{
    /** Constant for the value of getInputStatus if a column cannot be used in the WHERE clause of queries. */
    public static final int INPUT_COLUMN_NONE=0;
    /** Constant for the value of getInputStatus if a column must be used in the WHERE clause of queries. */
    public static final int INPUT_COLUMN_MANDATORY=1;
    /** Constant for the value of getInputStatus if a column may be used in the WHERE clause of queries. */
    public static final int INPUT_COLUMN_OPTIONAL=2;

    /**
     * Iterates through the columns of a table.
     * The {@link #getColumnName}, {@link #getColumnDescription} and {@link #getColumnType} method
     * use the current position in this iterator as the column to use to retrieve the information
     * of the column.
     *
     * When an instance of this interface is first returned by {@link WrapperMetaData#getColumnsMetaData},
     * the current position in the iterator is before the first column.
     *
     * @return true if the next call to {@link #getColumnName}, {@link #getColumnDescription} or
     *              {@link #getColumnType} return the information of a column, or false if there
     *              are no more columns in the table.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     *
     * @see Iterator
     */
    public boolean next() throws WrapperException;

    /**
     * Retrieves column name of column at current position in this iterator.
     *
     * @return column name for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getColumnName() throws WrapperException;

    /**
     * Retrieves column description for a column.
     *
     * @return column description for current column, or null if not available.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getColumnDescription() throws WrapperException;

    /**
     * Retrieves the column type of a column in a table.
     *
     * @return column type for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     *
     * @see ResultSetMetaData
     */
    public int getColumnType() throws WrapperException;

    /**
     * Retrieves the column size of a column in a table.
     *
     * @return column size for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public abstract int getColumnSize() throws WrapperException;

    /**
     * Retrieves the column scale of a column in a table.
     *
     * @return column scale for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public abstract int getColumnScale() throws WrapperException;

    /**
     * Retrieves the column nullability of a column in a table.
     *
     * @return column nullability for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public boolean getIsNullable() throws WrapperException;

    /**
     * Retrieves the input status of a column.
     *
     * @return one of:
     *
     *      INPUT_COLUMN_NONE   (0) if a column cannot be used in the WHERE clause
     *      INPUT_COLUMN_MANDATORY  (1) if a column must be used in the WHERE clause of queries
     *      INPUT_COLUMN_OPTIONAL   (2) if a column may be used in the WHERE clause of queries
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public int getInputStatus() throws WrapperException;

    /**
     * Retrieves the source column type of a column in a table.
     *
     * @return source column type for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     *
     * @see ResultSetMetaData
     */
    public int getSourceColumnType() throws WrapperException;

    /**
     * Retrieves the source column type name of a column in a table.
     *
     * @return source column type name for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getSourceColumnTypeName() throws WrapperException;

    /**
     * Retrieves the source column size of a column in a table.
     *
     * @return source column size for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public abstract int getSourceColumnSize() throws WrapperException;

    /**
     * Retrieves the source column scale of a column in a table.
     *
     * @return source column scale for current column.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public abstract int getSourceColumnScale() throws WrapperException;


    /**
     * Closes the column metadata iterator and releases any resource associated with the iterator.
     */
    public void close();
}
