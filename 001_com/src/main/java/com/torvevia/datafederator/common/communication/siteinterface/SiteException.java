package com.torvevia.datafederator.common.communication.siteinterface;

import java.sql.SQLException;

/**
 * Failure of a remote site. When the server reported the error, the cause is the
 * {@link SQLException} chain it sent (message, SQL state and code of each entry).
 */
public class SiteException extends Exception {

    public SiteException(String message) {
        super(message);
    }

    public SiteException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The server's error as an SQLException, or a new one holding this message. */
    public SQLException getSQLException() {
        // Set by CorbaSite.convert when the server sent the error.
        if (getCause() instanceof SQLException) {
            return (SQLException) getCause();
        }
        // initCause keeps this exception as the cause, so its message and trace survive when
        // callers rethrow the SQLException.
        return (SQLException) new SQLException(getMessage()).initCause(this);
    }
}
