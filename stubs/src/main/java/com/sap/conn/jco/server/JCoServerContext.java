/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): the context of one call a server handles (nothing of it is read here). */
package com.sap.conn.jco.server;

public interface JCoServerContext {
}
