/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): a failure of a JCo call,
   with the error key that names its kind (e.g. JCO_ERROR_COMMUNICATION). */
package com.sap.conn.jco;

public class JCoException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String key;

    public JCoException(String key, String message) {
        super(key + ": " + message);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
