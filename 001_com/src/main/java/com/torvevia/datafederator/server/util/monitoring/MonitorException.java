package com.torvevia.datafederator.server.util.monitoring;

/**
 * Checked exception of the monitoring framework. It is deliberately not a LeSelectException:
 * LSDriver handles both kinds separately.
 */
public class MonitorException extends Exception {

    /**
     * Fixed, so the serialized form does not depend on a computed class id.
     */
    private static final long serialVersionUID = 1L;

    public MonitorException(String message, Throwable cause) {
        super(message, cause);
    }
}
