package com.torvevia.datafederator.server.core.systemtables;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.Keys;

/**
 * Abstract wrapper metadata implementation for system-tables (numeric information, WSDL dump, ...).
 *
 */
abstract class AbstractSystemTableMetaData {

    /**
     * Gets the columns metadata.
     *
     * @return The columns metadata.
     * @throws SystemTablesException If any error occurs.
     */
    public abstract ColumnsMetaData getColumnsMetaData() throws SystemTablesException;

    /**
     * Gets the access patterns.
     *
     * @return The access patterns.
     * @throws SystemTablesException If any error occurs.
     */
    public abstract String getAccessPatterns() throws SystemTablesException;

    /**
     * Gets the keys.
     *
     * @return The keys.
     * @throws SystemTablesException If any error occurs.
     */
    public Keys getKeys() throws SystemTablesException {
        // Defaults to null, meaning no keys; subclasses override when a system table has keys.
        return null;
    }

    /**
     * Gets the foreign keys.
     *
     * @return The foreign keys.
     * @throws SystemTablesException If any error occurs.
     */
    public ForeignKeys getForeignKeys() throws SystemTablesException {
        return null;
    }

    /**
     * Gets the estimated number of rows of the system table, or a negative
     * value if this information is unavailable.
     *
     * @return the estimated number of rows.
     * @throws SystemTablesException If any error occurs.
     */
    public long getEstimatedRowCount() throws SystemTablesException {
        // A negative result means the row count is unknown, so overrides must return zero or more
        // only when a real estimate exists.
        return -1;
    }
}
