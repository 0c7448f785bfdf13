/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the dictionary defaults of one (network layer, database) pair. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public class DictionaryProfile {
    DictionaryProfile() {
    }

    /** A new, empty property set: a dictionary fills what is not set from the driver's DatabaseMetaData. */
    public DictionaryPropertySet Properties() throws CSException {
        return new DictionaryPropertySet();
    }
}
