/*
 * Builds the exceptions the JDBC wrapper throws, with one static factory per error condition, so
 * callers write throw JdbcWrapperExceptionHelper.x(...) instead of assembling message keys
 * themselves. Most factories return a JdbcWrapperException made from a fixed upper-case message
 * key plus an Object array of arguments in a set order. internalError, invalidUrl,
 * connectionFailed and connectionsExhausted instead return dedicated exception types built without
 * a key. The class holds no state apart from COMPONENT, which identifies the jdbcwrapper component
 * by this class's package and is also handed to JdbcWrapperInstallParameters.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.Constants;
import com.torvevia.datafederator.spi.wrapper.service.CredentialServiceException;

import java.sql.SQLException;

/**
 * This 'Exception Helper' class centralizes all JdbcWrapper exception-related code in a single class.
 * <br>Typically, for each specific error/condition, this class provides a method creating
 * a 'packaged' exception wrapping an internal message enum value and any required arguments.
 * Additionally, it can also provide convenience methods allowing access to frequently used
 * internal classes, e.g. the ComponentID.
 */
class JdbcWrapperExceptionHelper {
    // component ID
    static final Component COMPONENT = new Component(JdbcWrapperExceptionHelper.class.getPackage(),
                                                     "jdbcwrapper");

    // ------------------------------------------------------------------------
    // exception factory methods
    // ------------------------------------------------------------------------

    static JdbcWrapperException couldNotFindClass(final String classname,
                                                  final String location) {
        // With a location, the key is COULD_NOT_FIND_CLASS_IN_LOCATION and the arguments are the
        // class name, then the location; the overload below without one uses the classpath key.
        return new JdbcWrapperException("COULD_NOT_FIND_CLASS_IN_LOCATION",
                                        new Object[] {classname,
                                                      location});
    }

    static JdbcWrapperException couldNotFindClass(final String classname) {
        return new JdbcWrapperException("COULD_NOT_FIND_CLASS_IN_CLASSPATH",
                                        new Object[] { classname });
    }

    /**
     * Class loading failures and instantiation failures are kept apart under two keys, and each
     * takes the class name first and a free-text explanation second.
     */
    static JdbcWrapperException couldNotLoadClass(final String classname,
                                                  final String explanation) {
        return new JdbcWrapperException("COULD_NOT_LOAD_CLASS",
                                        new Object[] {classname, explanation});
    }

    static JdbcWrapperException couldNotInstantiateClass(final String classname,
                                                         final String explanation) {
        return new JdbcWrapperException("COULD_NOT_INSTANTIATE_CLASS",
                                        new Object[]
                                            {classname,
                                             explanation});
    }

    /**
     * The key names a location, but the second argument is whatever the caller passes as
     * explanation, placed after the class name.
     */
    static JdbcWrapperException driverLoaderNotFound(final String classname,
                                                     final String explanation) {
        return new JdbcWrapperException("DRIVER_LOADER_NOT_FOUND_IN_LOCATION",
                                        new Object[] {classname, explanation});

    }

    /**
     * Unlike the keyed factories, this one hands the explanation text straight to
     * JdbcInternalException, with no message key or argument array.
     */
    static JdbcInternalException internalError(final String explanation) {
        return new JdbcInternalException(explanation);
    }

    static JdbcWrapperException notImplemented(final String methodName) {
        return new JdbcWrapperException("NOT_IMPLEMENTED",
                                        new Object[] {methodName});

    }

    /**
     * The parameter-related factories below all put the parameter name first; this one carries
     * nothing else.
     */
    static JdbcWrapperException undefinedParameter(final String parameterName) {
        return new JdbcWrapperException("UNDEFINED_PARAMETER",
                                        new Object[] {parameterName});

    }

    /**
     * Arguments go in the order parameter name, expected type name, offending value, all as
     * strings, so the value is the text as received, e.g. ("port", "int", "abc").
     */
    static JdbcWrapperException wrongParameterType(final String parameterName,
                                                   final String expectedTypeName,
                                                   final String value) {
        return new JdbcWrapperException("WRONG_PARAMETER_TYPE",
                                        new Object[] {parameterName,
                                                      expectedTypeName,
                                                      value});

    }

    static JdbcWrapperException invalidValueInParameter(final String parameterName,
                                                        final String value) {
        return new JdbcWrapperException("INVALID_VALUE_IN_PARAMETER",
                                        new Object[] {parameterName,
                                                      value});

    }

    /**
     * Builds a JdbcConnectionFailsException from the URL alone, with no SQLException attached,
     * unlike connectionFailed below, which carries both a message and the driver's exception.
     */
    static JdbcConnectionFailsException invalidUrl(final String url) {
        return new JdbcConnectionFailsException(url);
    }

    static JdbcWrapperException noSuitableDriver(final String url) {
        return new JdbcWrapperException("NO_SUITABLE_DRIVER",
                                        new Object[] {url});
    }

    static JdbcConnectionFailsException connectionFailed(final String message,
                                                         final SQLException sqlException) {
        return new JdbcConnectionFailsException(message,
                                                sqlException);
    }

    /**
     * Takes no arguments; the returned exception type alone expresses the exhausted condition.
     */
    static JdbcConnectionsExhaustedException connectionsExhausted() {
        return new JdbcConnectionsExhaustedException();
    }

    /**
     * The arguments are the driver's message and its SQLState, and the SQLException itself is also
     * passed to the constructor so it travels with the wrapper exception. sqlException must not be
     * null because both getters are called on it, while getSQLState may itself return null when
     * the driver set no state.
     */
    static JdbcWrapperException reportedSQLException(final SQLException sqlException) {
        return new JdbcWrapperException("REPORTED_SQL_EXCEPTION",
                                        new Object[] {sqlException.getMessage(),
                                                      sqlException.getSQLState()},
                                        sqlException);
    }

    /**
     * Like reportedSQLException, except that only the driver's message becomes an argument; the
     * SQLException is still passed along as the third constructor argument.
     */
    static JdbcWrapperException connectionConfigurationError(final SQLException sqlException) {
        return new JdbcWrapperException("CONNECTION_CONFIGURATION_ERROR",
                                        new Object[] {sqlException.getMessage()},
                                        sqlException);
    }

    /**
     * Catalog and schema failures each report the full table name as given, not the missing part
     * alone.
     */
    static JdbcWrapperException catalogNotFoundInTable(final String tableName) {
        return new JdbcWrapperException("CATALOG_NOT_FOUND_IN_TABLE_NAME",
                                        new Object[] { tableName });
    }

    static JdbcWrapperException schemaNotFoundInTable(final String tableName) {
        return new JdbcWrapperException("SCHEMA_NOT_FOUND_IN_TABLE_NAME",
                                        new Object[] { tableName });
    }

    static JdbcWrapperException datatypeNotSupported(final String jdbcType) {
        return new JdbcWrapperException("DATATYPE_NOT_SUPPORTED",
                                        new Object[] { jdbcType });
    }

    /**
     * Configuration-element errors like this one carry no arguments and pass the shared
     * Constants.VOID_ARGUMENTS array.
     */
    static JdbcWrapperException errorInCastColumnTypeElement() {
        return new JdbcWrapperException("ERROR_IN_CASTCOLUMNTYPE_ELEMENT",
                                        Constants.VOID_ARGUMENTS);
    }

    static JdbcWrapperException errorInDriverLocationElement() {
        return new JdbcWrapperException("ERROR_IN_DRIVERLOCATION_ELEMENT",
                                        Constants.VOID_ARGUMENTS);
        
    }
    
    static JdbcWrapperException missingPathInDriverLocationElement() {
        return new JdbcWrapperException("MISSING_PATH_IN_DRIVERLOCATION_ELEMENT",
                                        Constants.VOID_ARGUMENTS);
    }

    /**
     * Path and attribute problems in the driver location element take the offending text; for
     * attributes, the second argument is the caller's list of accepted attribute names.
     */
    static JdbcWrapperException invalidDriverLocationPath(final String driverLocationPath) {
        return new JdbcWrapperException("INVALID_DRIVERLOCATION_PATH",
                                        new Object[] {driverLocationPath});
    }
    
    static JdbcWrapperException invalidDriverLocationAttribute(final String driverLocationAttribute,
                                                               final String validAttributeList) {
        return new JdbcWrapperException("INVALID_DRIVERLOCATION_ATTRIBUTE",
                                        new Object[] {driverLocationAttribute,
                                                      validAttributeList});
    }

    /**
     * The int is boxed into an Integer because the argument array holds objects, so
     * zeroOrPositiveValueExpected("x", -1) yields the arguments {"x", -1}.
     */
    static JdbcWrapperException zeroOrPositiveValueExpected(final String attributeName,
                                                            final int value) {
        return new JdbcWrapperException("ZERO_OR_POSITIVE_VALUE_EXPECTED",
                                        new Object[] {attributeName,
                                                      new Integer(value)});
    }

    /**
     * Carries only the rejected count, boxed the same way; the attribute name is implied by the
     * key.
     */
    static JdbcWrapperException invalidNbPreparedStatementsPerQueryAttribute(final int value) {
        return new JdbcWrapperException("INVALID_NBPREPAREDSTATEMENTSPERQUERY_ATTRIBUTE",
                                        new Object[] {new Integer(value)});

    }

    static JdbcWrapperException errorInDriverPropertiesElement() {
        return new JdbcWrapperException("ERROR_IN_DRIVERPROPERTIES_ELEMENT",
                                        Constants.VOID_ARGUMENTS);

    }

    static JdbcWrapperException errorInSessionPropertiesElement() {
        return new JdbcWrapperException("ERROR_IN_SESSIONPROPERTIES_ELEMENT",
                                        Constants.VOID_ARGUMENTS);
    }

    static JdbcWrapperException singleCapabilitiesElementExpected() {
        return new JdbcWrapperException("SINGLE_CAPABILITIES_ELEMENT_EXPECTED",
                                        Constants.VOID_ARGUMENTS);

    }

    /**
     * Only the nested exception's message text is kept as an argument, and the exception itself is
     * not passed on, so nestedException must be non-null; the same holds for
     * errorGettingForeignKeys.
     */
    static JdbcWrapperException errorGettingPrimaryKeys(final Exception nestedException) {
        return new JdbcWrapperException("ERROR_GETTING_PRIMARY_KEYS",
                                        new Object[] {nestedException.getMessage()});
    }

    /**
     * Passes a new zero-length array instead of Constants.VOID_ARGUMENTS; invalidForeignKeys does
     * the same.
     */
    static JdbcWrapperException invalidPrimaryKeys() {
        return new JdbcWrapperException("INVALID_PRIMARY_KEYS",
                                        new Object[0]);
    }

    static JdbcWrapperException errorGettingForeignKeys(final Exception nestedException) {
        return new JdbcWrapperException("ERROR_GETTING_FOREIGN_KEYS",
                                        new Object[] {nestedException.getMessage()});
    }

    static JdbcWrapperException invalidForeignKeys() {
        return new JdbcWrapperException("INVALID_FOREIGN_KEYS",
                                        new Object[0]);
    }

    /**
     * The function text comes first and the context second.
     */
    static JdbcWrapperException functionCanNotBePushed(final String function,
                                                       final String context) {
        
        return new JdbcWrapperException("FUNCTION_CAN_NOT_BE_PUSHED",
                                        new Object[] {function,
                                                      context});
    }

    static JdbcWrapperException incorrectParameterValue(final String value) {
        return new JdbcWrapperException("INCORRECT_PARAMETER_VALUE",
                                         new Object[] {value});
    }

    /**
     * The two-argument constructor is used here, so the nested exception is attached afterwards
     * with initCause, before the exception leaves this method; it then shows as the cause in stack
     * traces.
     */
    static JdbcWrapperException incorrectParameterIntegerExpected(final String value,
                                                                  final Exception nestedException) {
        JdbcWrapperException exc = new JdbcWrapperException("INCORRECT_PARAMETER_INTEGER_EXPECTED",
                                                            new Object[] {value});
        exc.initCause(nestedException);
        return exc;
    }

    static JdbcWrapperException incorrectParameterIntervalConstant(final String value) {
        return new JdbcWrapperException("INCORRECT_PARAMETER_INTERVAL_CONSTANT",
                                         new Object[] {value});
    }

    /**
     * Cancellation and disabled update queries are both argument-free conditions that use
     * Constants.VOID_ARGUMENTS.
     */
    static JdbcWrapperException queryCanceled() {
        return new JdbcWrapperException("QUERY_CANCELED",
                                        Constants.VOID_ARGUMENTS);
    }

    /**
     * Impersonation failures report only the name, while principal-mapping failures report both
     * the principal and its domain, in that order.
     */
    static JdbcWrapperException credentialNotFoundForCallerImpersonation(final String name) {
        return new JdbcWrapperException("CREDENTIAL_NOT_FOUND_FOR_CALLER_IMPERSONATION",
                                        new Object[] {name});
    }

    static JdbcWrapperException credentialNotFoundForPrincipalMapping(final String principal,
                                                                      final String domain) {
        return new JdbcWrapperException("CREDENTIAL_NOT_FOUND_FOR_PRINCIPAL_MAPPING",
                                        new Object[] {principal,
                                                      domain});
    }

    /**
     * The argument is the CredentialServiceException object itself rather than its message text,
     * and unlike in reportedSQLException it is not given to the constructor as a separate
     * exception.
     */
    static JdbcWrapperException reportedCredentialServiceError(final CredentialServiceException nestedException) {
        return new JdbcWrapperException("REPORTED_CREDENTIAL_SERVICE_ERROR",
                                        new Object[] {nestedException});
    }

    /**
     * The command-line factories below report the command or explanation text; invalidCommandLine
     * uses the key INVALID_COMMAND.
     */
    static JdbcWrapperException unknownCommand(final String command) {
        return new JdbcWrapperException("UNKNOWN_COMMAND",
                                        new Object[] {command});
    }

    static JdbcWrapperException invalidCommandLine(final String explanation) {
        return new JdbcWrapperException("INVALID_COMMAND", new Object[] { explanation });
    }

    /**
     * The expected count is boxed into an Integer and placed after the command name.
     */
    static JdbcWrapperException invalidNumberOfArgumentsInCommand(final String command,
                                                                  final int expectedNumber) {
        return new JdbcWrapperException("INVALID_NUMBER_OF_ARGUMENTS_IN_COMMAND",
                                        new Object[] {command,
                                                      new Integer(expectedNumber)});
    }

    static JdbcWrapperException updateQueriesNotEnabled() {
        return new JdbcWrapperException("UPDATE_QUERIES_NOT_ENABLED",
                                        Constants.VOID_ARGUMENTS);
    }

    /**
     * The time, date and timestamp factories each carry the rejected value text under their own
     * key.
     */
    static JdbcWrapperException invalidTimeValue(final String value) {
        return new JdbcWrapperException("INVALID_TIME_VALUE",
                                        new Object[] {value});

    }

    static JdbcWrapperException invalidDateValue(final String value) {
        return new JdbcWrapperException("INVALID_DATE_VALUE",
                                        new Object[] {value});
    }

    static JdbcWrapperException invalidTimestampValue(final String value) {
        return new JdbcWrapperException("INVALID_TIMESTAMP_VALUE",
                                        new Object[] {value});
    }

    static JdbcWrapperException cannotReadCapabilitiesFromFile(final String filename) {
        return new JdbcWrapperException("CANNOT_READ_CAPABILITIES_FROM_FILE",
                                        new Object[] {filename});
    }

    /**
     * Reports only the name of the rejected parameter, just as fileNotFound reports only the file
     * name.
     */
    static JdbcWrapperException notAllowedParameter(final String parameterName) {
        return new JdbcWrapperException("NOT_ALLOWED_PARAMETER",
                                        new Object[] {parameterName});

    }

    static JdbcWrapperException fileNotFound(final String filename) {
        return new JdbcWrapperException("FILE_NOT_FOUND",
                                        new Object[] {filename});

    }

    /**
     * Five arguments go in the order status, catalog, schema, table, column; this method
     * dereferences none of them, so it does not reject nulls itself.
     */
    static JdbcWrapperException invalidInputStatus(final String status,
            final String catalog, 
            final String schema, 
            final String table,
            final String column) {
        return new JdbcWrapperException("INVALID_INPUT_STATUS", 
                                        new Object[] {status, catalog, schema, table, column});
    }

}
