/*
 * Builds localized LSDriverException objects for the api component, and returns them without
 * throwing so the caller decides where to throw. Each method passes the caller's locale, a fixed
 * message key and an argument array that fills the message, so the key and the argument order must
 * match the message resource. For example, invalidTableName(locale, "T") uses key
 * INVALID_TABLE_NAME with the single argument "T".
 */
package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.util.Constants;

import java.util.Locale;

public class ApiExceptionHelper {

    /**
     * Shared by every factory method, so all these exceptions report the same package and the
     * "api" component.
     */
    static final Component COMPONENT = new Component(ApiExceptionHelper.class.getPackage(), "api");

    public static LSDriverException invalidCharactersInTableName(Locale locale, String table, String invalidCharacters) {
        return new LSDriverException(COMPONENT, locale, "INVALID_CHARACTERS_IN_TABLE_NAME",
                                     new Object[] {table, invalidCharacters});
    }

    public static LSDriverException invalidTableName(Locale locale, String table) {
        return new LSDriverException(COMPONENT, locale, "INVALID_TABLE_NAME", new Object[] {table});
    }

    public static LSDriverException invalidPattern(Locale locale, String pattern) {
        return new LSDriverException(COMPONENT, locale, "INVALID_PATTERN", new Object[] {pattern});
    }

    /**
     * The address is taken as Object, so the value is passed into the message arguments exactly as
     * it is given.
     */
    public static LSDriverException unsupportedRemoteAddress(Locale locale, Object address) {
        return new LSDriverException(COMPONENT, locale, "UNSUPPORTED_REMOTE_ADDRESS",
                                     new Object[] {address});
    }

    public static LSDriverException notFoundColumn(Locale locale, String column) {
        return new LSDriverException(COMPONENT, locale, "NOT_FOUND_COLUMN", new Object[] {column});
    }

    public static LSDriverException unknownColumnType(Locale locale, String columnType) {
        return new LSDriverException(COMPONENT, locale, "UNKNOWN_COLUMN_TYPE", new Object[] {columnType});
    }

    public static LSDriverException unknownQueryCommand(Locale locale, String query) {
        return new LSDriverException(COMPONENT, locale, "UNKNOWN_QUERY_COMMAND",
                                     new Object[] {query});
    }

    /**
     * Constants.VOID_ARGUMENTS supplies the message arguments, since this key takes none. The
     * cause is then attached with initCause, and Throwable allows that only once per exception.
     */
    public static LSDriverException monitorInitializationFailure(Locale locale, Throwable cause) {
        LSDriverException exception = new LSDriverException(COMPONENT, locale,
                                                            "MONITOR_INITIALIZATION_FAILURE",
                                                            Constants.VOID_ARGUMENTS);
        exception.initCause(cause);
        return exception;
    }

}
