/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): the library entry point,
   here only its version, which names this in-JVM stand-in. */
package com.sap.conn.jco;

public final class JCo {
    private JCo() {
    }

    /**
     * Fixed string, unlike JCo, which reports the version of the loaded library.
     */
    public static String getVersion() {
        return "3.0 (in-JVM stand-in)";
    }
}
