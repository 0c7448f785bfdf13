/*
 * Describes the permissions system table as five string columns: TYPE, ACTION, OBJECT_TYPE,
 * OBJECT_NAME and AUTHORIZATION_ID. It has no access patterns, and keys, foreign keys and the
 * estimated row count keep the base defaults of null, null and -1.
 */
package com.torvevia.datafederator.server.core.systemtables;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Metadata for system permissions information.
 *
 */
class SystemPermissionsMetaData
        extends AbstractSystemTableMetaData {


    //
    // Overrides AbstractSystemTableMetaData
    //
    public ColumnsMetaData getColumnsMetaData() throws SystemTablesException {
        return new SystemTableColumnsMetaData(new String[] { "TYPE", "ACTION",
                "OBJECT_TYPE", "OBJECT_NAME", "AUTHORIZATION_ID" },
                new int[] { WrapperTypes.STRING,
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
