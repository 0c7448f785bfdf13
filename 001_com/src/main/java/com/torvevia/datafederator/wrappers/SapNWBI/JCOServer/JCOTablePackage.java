package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

import com.sap.conn.jco.JCoTable;

/**
 * Package wrapper around the classic JCOTable containing an RFC data package
 */
public class JCOTablePackage implements JCOPackage {

    private JCoTable jcoTable;

    public JCOTablePackage(JCoTable jcoTable) {
        this.jcoTable = jcoTable;
    }

    public JCoTable getJCoTable() {
        return jcoTable;
    }

    public boolean isXMLPackage() {
        return false;
    }

    public boolean isEmpty() {
        return jcoTable.getNumRows() < 1;
    }
}
