/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): what a server tells its error and exception listeners about the call that failed (nothing of it is read here). */
package com.sap.conn.jco.server;

public interface JCoServerContextInfo {
}
