package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class maintains a static map of loaded Database's configuration. It ensures
 * that just one instance of each configuration is available in the JVM instance
 */
public class ConfigurationManager
{
    /**
     * Synchronized so concurrent first calls don't load the same file twice or corrupt the plain
     * HashMap. Entries are keyed by resource file, so database codes sharing a file share one
     * instance, and nothing ever removes them.
     */
    public static synchronized DatabaseConfiguration getConfiguration(int databaseCode) throws WrapperException {
        String resourceId = DatabaseHelper.getConfigurationFile(databaseCode);
        DatabaseConfiguration dbConfiguration = configMap.get(resourceId) ;

        if (dbConfiguration==null)
        {
            dbConfiguration = new DatabaseConfiguration(resourceId);
            // Cached only after a successful load; a failed load throws and is tried again on the
            // next call.
            configMap.put(resourceId, dbConfiguration);
        }
        return dbConfiguration;
    }

    private static Map<String, DatabaseConfiguration> configMap = new HashMap<String, DatabaseConfiguration>();
}
