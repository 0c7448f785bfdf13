package com.torvevia.datafederator.common;

import com.sap.tracelog.TraceLog;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Exception used by any component of federator as Base for Jdbc exception
 * extends SQLException
 */

public class JdbcException extends SQLException
{

    // default sql state
    private static final String DEFAULT_SQL_STATE = Constants.DEFAULT_SQLSTATE_ERROR;

    /**
     * Constructs a JdbcException object with a given reason.
     * The vendorCode is initialized to JDBC_EXCEPTION.
     * The SQLState is initialized to HY000.
     * @param message a description of the exception.
     */
    public JdbcException(String message) {
        // Also traces the message with a stack trace when S tracing is on; the check keeps the
        // cost away when it is off.
        super(message, DEFAULT_SQL_STATE, ErrorCodes.JDBC_EXCEPTION);
        if (TraceLog.S.wouldTrace())
            TraceLog.S(message + ExceptionHelper.stackTrace(this));
    }

    /**
     * Constructs a JdbcException with a given vendor code.
     * @param message a description of the exception
     * @param vendorCode a database vendor specific exception code
     */
    public JdbcException(String message, int vendorCode) {
        super(message, DEFAULT_SQL_STATE, vendorCode);
        if (TraceLog.S.wouldTrace())
            TraceLog.S("(" + vendorCode + ") "
                       + message
                       + ExceptionHelper.stackTrace(this));
    }

    /**
     * Constructs a JdbcException with a given cause (coming from the wrapper) in one hand and sqlstate and error code in the other.
     *
     * @param message a description of the exception
     * @param sqlState an XOPEN or SAP DB error code
     * @param vendorCode a database vendor specific exception code
     * @param cause the original exception that caused this new one to be thrown
     */
    public JdbcException (String message, String sqlState, int vendorCode, SQLException cause )
    {
        super(message, sqlState, vendorCode);
        // Keeps the wrapped exception as the cause; SQLException chaining with setNextException is
        // not used here.
        initCause (cause);

        if (TraceLog.S.wouldTrace())
            TraceLog.S("(" + sqlState + ":" + vendorCode + ") " + message + ExceptionHelper.stackTrace(this));
    }

    /**
     * Constructs a JdbcException with a given sql state and vendor code.
     * @param localizedMessage a description of the exception
     * @param sqlState an XOPEN or SAP error code
     * @param vendorCode a database vendor specific exception code
     */
    public JdbcException(String localizedMessage, String sqlState, int vendorCode)
    {
        super(localizedMessage, sqlState, vendorCode);
        
        if (TraceLog.S.wouldTrace())
            TraceLog.S("(" + sqlState + ":" + vendorCode + ") " + localizedMessage + ExceptionHelper.stackTrace(this));

    }

    /**
     * Localized constructor
     * @param component
     * @param locale
     * @param messageKey
     * @param arguments
     */
    public JdbcException (Component  component,
                          Locale     locale,
                          String     messageKey,
                          Object [ ] arguments)
    {
        // A missing message key yields the key itself as the message, state HY000 and vendor code
        // 10000, so construction does not throw for unknown keys.
        super (MessageHelper.format( component, locale, messageKey, arguments),
               MessageHelper.getSQLState( component, messageKey),
               MessageHelper.getVendorCode( component, messageKey));
       
        if (TraceLog.S.wouldTrace())
            TraceLog.S("(" + getSQLState() + "-" + getErrorCode() + ") " + getMessage() + ExceptionHelper.stackTrace(this));
    }

}
