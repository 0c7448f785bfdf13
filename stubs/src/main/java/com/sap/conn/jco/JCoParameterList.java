/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): the import, export or table
   parameters of a function call. */
package com.sap.conn.jco;

public class JCoParameterList extends JCoRecord {
    JCoParameterList(JCoMetaData metaData) {
        super(metaData);
    }

    /** @return true once a value was set for the parameter */
    public boolean isInitialized(String name) {
        return current().get(name) != null;
    }

    void rewindTables() {
        for (Object v : current().values()) {
            if (v instanceof JCoTable) {
                ((JCoTable) v).setRow(-1);
            }
        }
    }
}
