package com.torvevia.datafederator.server.legacycore;

/**
 * This exception is thrown in case of bad XML.
 *
 *
 */
public class LeSelectBadXMLException extends LeSelectException {

    /**
     * The message key; the cause is also passed as its only message argument.
     */
    private static final String BAD_XML = "BAD_XML";

    /**
     * Constructs a LeSelect exception.
     *
     * @param reason
     *            Reason of the error.
     */
    public LeSelectBadXMLException(final Exception reason) {
        super(LeSelectExceptionHelper.COMPONENT, BAD_XML, new Object[] { reason }, reason);
    }

}
