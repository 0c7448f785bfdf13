/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): a structure parameter. */
package com.sap.conn.jco;

public class JCoStructure extends JCoRecord {
    JCoStructure(JCoMetaData metaData) {
        super(metaData);
    }
}
