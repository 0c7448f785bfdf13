package com.torvevia.datafederator.sourcedefiner;

/**
 * Lists tables, and may need the connection to do it.
 */
public interface RDBMSSourceDefiner extends DataFederatorSourceDefiner {

    /**
     * Get the available tables
     * @return the available tables
     * @throws DataFederatorSourceDefinerException if the table metadata are not retrieved
     */
    public TableMetadata[] getAvailableTables()
	    throws DataFederatorSourceDefinerException;
}
