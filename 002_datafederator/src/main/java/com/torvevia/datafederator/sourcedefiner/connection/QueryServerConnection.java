package com.torvevia.datafederator.sourcedefiner.connection;

import java.util.List;

/**
 * 
 * This interface is intended to exchange queries between the Query Server.
 */

public interface QueryServerConnection
{
    /** Execute an SQL Query
     * @param query
     * @return the result
     * @throws ConnectionException
     */
    public QueryResult getQueryResult(String query) throws ConnectionException;
    
    /** get columns metadata of a table.
     * @param catalog
     * @param schema
     * @param table
     * @return a list of columns metadata.
     * @throws ConnectionException
     */
    public List<ColumnMetadataBean> getColumnsMetadata(String catalog, String schema, String table)
            throws ConnectionException;

    /** get tables metadata.
     * @param catalog
     * @param schema
     * @param tabName
     * @param types
     * @return a list of tables metadata.
     * @throws ConnectionException
     */
    public List<TableMetadataBean> getTablesMetadata(String catalog, String schema, String tabName, String[] types)
            throws ConnectionException;
    
    /** tests the status of the connection.
     * @return wether the connection is closed.
     */
    public boolean isClosed();
    
    /** closes the connection to the QueryServer.
     * 
     */
    public void close();

    /** Retrieves the version of the Query Server.
     * @return the version of the Query Server
     * @throws ConnectionException
     */
    public String getQueryServerVersion() throws ConnectionException;

}
