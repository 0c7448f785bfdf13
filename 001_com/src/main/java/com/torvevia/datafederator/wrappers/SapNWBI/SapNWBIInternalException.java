/*
 * Checked wrapper exception whose constructors always pass the INTERNAL_ERROR key with the reason
 * as its single argument, optionally keeping a root cause.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

public class SapNWBIInternalException extends SapNWBIWrapperException {

    SapNWBIInternalException(String reason) {
        super("INTERNAL_ERROR", new Object[] { reason });
    }

    SapNWBIInternalException(String reason, Throwable rootCause) {
        super("INTERNAL_ERROR", new Object[] { reason }, rootCause);
    }

}
