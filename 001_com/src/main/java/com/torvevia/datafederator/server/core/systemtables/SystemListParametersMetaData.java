/*
 * Describes the system-parameter listing as five string columns in the same order as the column
 * indexes used by SystemListParametersResultSet, with no access patterns; keys, foreign keys and
 * row count keep the base defaults.
 */
package com.torvevia.datafederator.server.core.systemtables;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Metadata for system parameters information.
 *
 */
class SystemListParametersMetaData extends AbstractSystemTableMetaData {
    //
    // Overrides AbstractSystemTableMetaData
    //
    public ColumnsMetaData getColumnsMetaData() throws SystemTablesException {
        // A new holder is built on each call, so every caller gets a cursor that starts before the
        // first column.
        return new SystemTableColumnsMetaData(new String[] { "NAME",
                "DEFAULT_VALUE", "TYPE", "EFFECT", "PERMISSION" },
                new int[] {
                WrapperTypes.STRING,
                WrapperTypes.STRING,
                WrapperTypes.STRING,
                WrapperTypes.STRING,
                WrapperTypes.STRING
        });
    }

    public String getAccessPatterns() throws SystemTablesException {
        return null;
    }
}
