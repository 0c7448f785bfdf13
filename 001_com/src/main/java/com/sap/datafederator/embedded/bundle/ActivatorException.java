/*
 * Checked exception raised by the bundle activator, with messages looked up through a locator
 * built from this package name and the df_embedded_activator resource name. Two constructors wrap
 * server-side failures under DF_SERVER_EXCEPTION_ID and pass the cause's message as the only
 * argument. The other two take any message key with arguments.
 */
package com.sap.datafederator.embedded.bundle;

import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.startupmodule.ServerException;
import com.sap.datafederator.service.exception.DataFederationServiceException;
import com.sap.datafederator.service.exception.MessageResourceLocator;

public class ActivatorException extends DataFederationServiceException {

    /**
     * Shared by every constructor, so each message key used must exist in the
     * df_embedded_activator resource of this package.
     */
    private static final MessageResourceLocator LOCATOR = new MessageResourceLocator(
            ActivatorException.class.getPackage().getName(), "df_embedded_activator");
    private static final long serialVersionUID = -6647547259390539997L;

    /**
     * {@value} = {@value}
     */
    public static final String DF_SERVER_EXCEPTION_ID = "DFServerException";

    /**
     * {@value} = {@value}
     */
    public static final String BAD_STATE_ID = "BadState";

    /**
     * Server exceptions and fatal errors share one key and differ only in the cause kept.
     */
    public ActivatorException(ServerException exception) {
        super(LOCATOR, DF_SERVER_EXCEPTION_ID, exception, exception.getMessage());
    }

    public ActivatorException(LeSelectFatalError exception) {
        super(LOCATOR, DF_SERVER_EXCEPTION_ID, exception, exception.getMessage());
    }

    /**
     * Passes the key and arguments to the parent with the shared locator, and records no cause.
     */
    public ActivatorException(String messageKey, Object... arguments) {
        super(LOCATOR, messageKey, arguments);
    }

    /**
     * Same as the constructor above, but keeps thrown as the cause.
     */
    public ActivatorException(String messageKey, Throwable thrown, Object... arguments) {
        super(LOCATOR, messageKey, thrown, arguments);
    }

}
