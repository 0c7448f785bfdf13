package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface defining the metadata for schemas in a catalog.
 * This interface is used by the metadata access method
 * {@link WrapperMetaData#getSchemasMetadata}.
 * It provides an iterator through the schemas in a catalog, and methods
 * to access the information of each schema.
 *
 * The following code fragment illustrates the order in which methods are expected to
 * be called on this interface to access the metadata of all schemas in the data source.
 *
 *      SchemasMetaData smd = wrapperMetaData.getSchemasMetadata();
 *      if( smd != null ) {
 *          while( smd.next() ) {
 *              String catalog = smd.getCatalog();
 *              String schema = smd.getSchema();
 *              ...
 *          }
 *          smd.close();
 *      }
 */
public interface SchemasMetaData
{
    /**
     * Iterates through the schemas.
     * The {@link #getCatalog} and {@link #getSchema} methods use the current position
     * in this iterator as the schema to use to retrieve the information of the schema.
     *
     * When an instance of this interface is first returned by {@link WrapperMetaData#getSchemasMetadata},
     * the current position in the iterator is before the first schema.
     *
     * @return true if the next call to {@link #getCatalog} and {@link #getSchema}
     *              return information on a schema, or false if there are no
     *              more schemas in the data source.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     *
     * @see Iterator
     */
    public boolean next() throws WrapperException;

    /**
     * Retrieves catalog for the database schema at the current position in this iterator.
     *
     *
     * @return catalog for current schema, or null if no catalog exists in data source.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getCatalog() throws WrapperException;

    /**
     * Retrieves schema name for a database at the current position in this iterator.
     *
     *
     * @return schema name for current schema, or null if no schema exists in data source.
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *              This will stop execution of the current SQL query.
     */
    public String getSchema() throws WrapperException;

    /**
     * Closes the schemas metadata iterator and releases any resource associated with the iterator.
     */
    public void close();
}
