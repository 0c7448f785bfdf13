/* Stand-in for the Connection Server middleware error type com.sap.connectivity.foundation.api.CSException (not served by any registry):
   the checked exception that every middleware call throws. */
package com.sap.connectivity.foundation.api;

public class CSException extends Exception {
    public CSException(String message) {
        super(message);
    }
}
