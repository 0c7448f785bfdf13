/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): hands out destinations by
   name from the properties registered through com.sap.bip.jco.JCoManager.addDestination. */
package com.sap.conn.jco;

import com.sap.bip.jco.JCoManager;

import java.util.Properties;

public final class JCoDestinationManager {
    private JCoDestinationManager() {
    }

    /**
     * Only JCoManager's destinations; JCo asks its DestinationDataProvider.
     */
    public static JCoDestination getDestination(String name) throws JCoException {
        Properties props = JCoManager.getDestinationProperties(name);
        if (props == null) {
            throw new JCoException("JCO_ERROR_CONFIGURATION", "Destination " + name + " does not exist");
        }
        return new JCoDestination(name, props);
    }
}
