/*
 * SQLException subtype raised by wrappers. It can carry a reason, SQLState and vendor code, or a
 * cause attached with initCause.
 */
package com.torvevia.datafederator.spi.wrapper;

import com.torvevia.datafederator.common.i18n.Localizable;

import java.util.Locale;

/**
 * Exception thrown by a wrapper.
 *
 */
public class WrapperException extends java.sql.SQLException implements Localizable {

    /**
     * Error codes must stay below this value to reach the client application from
     * WrapperConnection.executeCommand.
     */
    static public final int MIN_WRAPPER_ERROR_CODE = 100000;
    protected Locale locale = Locale.getDefault();

    public WrapperException () {
        super();
    }

    public WrapperException (String reason) {
        super(reason);
    }

    public WrapperException (String reason, Exception cause) {
        super(reason);
        initCause(cause);
    }

    public WrapperException (String reason, String SQLState, int vendorCode) {
        super(reason, SQLState, vendorCode);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns the plain message and ignores the locale field, so setLocale does not change the
     * text.
     */
    public String getLocalizedMessage() {
        return getMessage();
    }
}
