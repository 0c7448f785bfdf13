/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the job defaults of one (network layer, database) pair. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public class JobProfile {
    private final String dbms;

    JobProfile(String dbms) {
        this.dbms = dbms;
    }

    /** A new property set holding the defaults (ARRAY_FETCH_SIZE 10). */
    public JobPropertySet Properties() throws CSException {
        JobPropertySet properties = new JobPropertySet();
        properties.setIntProperty("ARRAY_FETCH_SIZE", 10);
        return properties;
    }

    public DbParameterSet DbParameters() throws CSException {
        return new DbParameterSet(dbms);
    }
}
