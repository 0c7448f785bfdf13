/*
 * Unchecked counterpart: each constructor passes the INTERNAL_ERROR key and the reason as the only
 * message argument, optionally with a root cause.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

public class SapNWBIInternalRuntimeException extends SapNWBIWrapperRuntimeException {

    SapNWBIInternalRuntimeException(String reason) {
        super("INTERNAL_ERROR", new Object[] { reason });
    }

    SapNWBIInternalRuntimeException(String reason, Throwable rootCause) {
        super("INTERNAL_ERROR", new Object[] { reason }, rootCause);
    }

}
