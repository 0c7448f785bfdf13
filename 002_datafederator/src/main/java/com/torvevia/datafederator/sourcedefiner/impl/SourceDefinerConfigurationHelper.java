package com.torvevia.datafederator.sourcedefiner.impl;

/**
 * This class is used to generate the schemae where the definer connection will subsequently be
 * done
 **/

public class SourceDefinerConfigurationHelper {
    private static final String CATALOG = "TEST";
    private static final String SCHEMA_PREFIX = "SourceDefiner_";

    /**
     * This method is used to create a schema name for the definer.
     * 
     * <p>
     * The name relies on the system time, so two calls in the same millisecond return the same
     * name.
     * 
     * @return
     */
    public static String getWrapperAddress() {
        // Gives a name like "TEST/SourceDefiner_" followed by the milliseconds, for example
        // TEST/SourceDefiner_1000 at t=1000 ms.
        return CATALOG + "/" + SCHEMA_PREFIX + String.valueOf(System.currentTimeMillis());
    }
}
