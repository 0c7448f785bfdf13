/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): an exception raised by a
   function module (or by a server-side handler answering an RFC), named by its ABAP exception key. */
package com.sap.conn.jco;

public class AbapException extends JCoException {
    private static final long serialVersionUID = 1L;

    public AbapException(String key, String message) {
        super(key, message);
    }
}
