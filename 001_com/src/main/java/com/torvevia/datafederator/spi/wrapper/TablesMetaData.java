package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface defining the metadata for the tables in a schema.
 * This interface is used by the metadata access method
 * {@link WrapperMetaData#getTablesMetaData(String, String)}.
 * It provides an iterator through the tables in a schema, and methods
 * to access the information of each table.
 *
 * The following code fragment illustrates the order in which methods are expected to
 * be called on this interface to access the metadata of all tables in the data source, for a single schema
 *
 *      TablesMetaData tmd = wrapperMetaData.getTablesMetaData( catalog, schema );
 *      try {
 *          if (tmd != null) {
 *              while (tmd.next()) {
 *                  String table = tmd.getTable();
 *                  String tableType = tmd.getTableType();
 *                  String tableDescription = tmd.getTableDescription();
 *                  ...
 *              }
 *          }
 *      }
 *      finally {
 *          // always call close(), even if the current method returns prematurely
 *          tmd.close();
 *      }
 */
public interface TablesMetaData
{
    /**
     * Iterates through the tables of a schema.
     * The {@link #getTable}, {@link #getTableType} and {@link #getTableDescription} methods
     * use the current position in this iterator as the table to use to retrieve the information
     * of the table.
     *
     * When an instance of this interface is first returned by {@link WrapperMetaData#getTablesMetaData(String, String)},
     * the current position in the iterator is before the first table.
     *
     * @return true if the next call to {@link #getTable}, {@link #getTableType} or
     *              {@link #getTableDescription} return the information of a table, or false if there
     *              are no more tables in the schema.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     *
     * @see Iterator
     */
    public boolean next() throws WrapperException;

    /**
     * Retrieves catalog for the database table at the current position in this iterator.
     *
     *
     * @return catalog for current table, or null if no catalog exists in data source.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getCatalog() throws WrapperException;

    /**
     * Retrieves schema name for a database table at the current position in this iterator.
     *
     *
     * @return schema name for current table, or null if no schema exists in data source.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getSchema() throws WrapperException;

    /**
     * Retrieves table name from the database at the current position in this iterator.
     *
     *
     * @return name for the current table, or null if no table exists in data source.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getTable() throws WrapperException;

    /**
     * Retrieves type table name from the database at the current position in this iterator.
     *
     *
     * @return type for the current table, or null if no table exists in data source.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getTableType() throws WrapperException;

    /**
     * Retrieves description for a database table at the current position in this iterator.
     *
     *
     * @return description for current table, or null if no table description is available.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getTableDescription() throws WrapperException;

    /**
     * Closes the tables metadata iterator and releases any resource associated with the iterator.
     */
    public void close();
}
