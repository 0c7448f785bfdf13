/*
 * Builds the wrapper's error objects from message keys. Each static factory picks a key and an
 * argument array, and the common base class receives both together with this package's component.
 * Because the constructors are private, errors can be created only through these factories. Some
 * factories keep the underlying exception as a cause or next exception; others keep only its
 * message.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.DBDError;
import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.spi.wrapper.service.CredentialServiceException;
import com.torvevia.datafederator.wrappers.Common.CommonWrapperException;
import com.sap.connectivity.foundation.api.CSException;

import java.sql.SQLException;

class CSWrapperException extends CommonWrapperException {
  /**
   * Shared empty argument array for messages without placeholders; it is created as a String[] but
   * held as Object[].
   */
  private static final Object[] VOID = new String[]{};
  /**
   * Identifies this package and the component name cswrapper, which are passed with every message.
   */
  final static Component COMPONENT =
      new Component(CSWrapperException.class.getPackage(), "cswrapper");

  /**
   * Used by factories whose message takes no arguments; VOID stands in for the argument array.
   */
  private CSWrapperException(String messageKey) {
    super(COMPONENT, messageKey, VOID);
  }

  private CSWrapperException(String messageKey, Object[] arguments) {
    super(COMPONENT, messageKey, arguments);
  }

  /**
   * The message and SQLState become the two arguments; the SQLException is attached as the next
   * exception, not as the cause.
   */
  static CSWrapperException reportedSQLException(SQLException e) {
    CSWrapperException ex =
        new CSWrapperException("REPORTED_SQL_EXCEPTION", new Object[]{e.getMessage(),
            e.getSQLState()});
    ex.setNextException(e);
    return ex;
  }

  static CSWrapperException reportedCSException(CSException e) {
    CSWrapperException ex;
    // Database errors also carry a state and a native error code, so they get their own
    // three-argument message. Any other CSException passes only its message.
    if ((Object) e instanceof DBDError) {
      DBDError error = ((DBDError) (Object) e);
      ex =
          new CSWrapperException("REPORTED_DBMS_EXCEPTION", new Object[]{error.getMessage(),
              error.State(), new Integer(error.RDBMSError())});
    } else {
      ex = new CSWrapperException("REPORTED_CS_EXCEPTION", new Object[]{e.getMessage()});
    }
    // The cause is set in both branches, so the original connection-server error stays reachable
    // from the wrapper exception.
    ex.initCause(e);
    return ex;
  }

  static CSWrapperException undefinedParameter(String parameterName) {
    return new CSWrapperException("UNDEFINED_PARAMETER", new Object[]{parameterName});
  }

  /**
   * Arguments are given in the order parameter name, expected type, then actual value.
   */
  static CSWrapperException invalidParameter(String parameterName, String expectedType,
                                             String parameterValue) {
    return new CSWrapperException("INVALID_PARAMETER_VALUE", new Object[]{parameterName,
        expectedType, parameterValue});
  }

  static CSWrapperException invalidParameterValue(String parameterName) {
    return new CSWrapperException("OUT_OF_RANGE_VALUE_FOR_PARAMETER",
        new Object[]{parameterName});
  }

  /**
   * The parse error's message is an argument, and the error itself is kept as the cause.
   */
  static CSWrapperException errorInXMLConnectionDefinition(Throwable e) {
    CSWrapperException ex =
        new CSWrapperException("ERROR_IN_XML_CONNECTION_DEFINITION",
            new Object[]{e.getMessage()});
    ex.initCause(e);
    return ex;
  }

  /**
   * The bad attribute value is boxed so it can be a message argument.
   */
  static CSWrapperException invalidNbPreparedStatementsPerQueryAttribute(int attributeValue) {
    return new CSWrapperException("INVALID_NBPREPAREDSTATEMENTSPERQUERY_ATTRIBUTE",
        new Object[]{new Integer(attributeValue)});
  }

  static CSWrapperException singleCapabilitiesElementExpected() {
    return new CSWrapperException("SINGLE_CAPABILITIES_ELEMENT_EXPECTED");
  }

  static CSWrapperException notImplemented(String methodName) {
    return new CSWrapperException("NOT_IMPLEMENTED", new Object[]{methodName});
  }

  /**
   * Only the message of the failure is kept; the exception itself is not chained, unlike
   * reportedCSException.
   */
  static CSWrapperException errorGettingPrimaryKeys(Exception e) {
    return new CSWrapperException("ERROR_GETTING_PRIMARY_KEYS", new Object[]{e.getMessage()});
  }

  static CSWrapperException errorGettingForeignKeys(Exception e) {
    return new CSWrapperException("ERROR_GETTING_FOREIGN_KEYS", new Object[]{e.getMessage()});
  }

  static CSWrapperException credentialNotFoundForCallerImpersonation(String userName) {
    return new CSWrapperException("CREDENTIAL_NOT_FOUND_FOR_CALLER_IMPERSONATION",
        new Object[]{userName});
  }

  /**
   * Both the user name and the login domain are message arguments, in that order.
   */
  static CSWrapperException credentialNotFoundForPrincipalMapping(String userName, String loginDomain) {
    return new CSWrapperException("CREDENTIAL_NOT_FOUND_FOR_PRINCIPAL_MAPPING",
        new Object[]{userName, loginDomain});
  }

  /**
   * The exception object itself is the argument, not its getMessage() as in most other factories.
   */
  static CSWrapperException reportedCredentialServiceError(CredentialServiceException e) {
    return new CSWrapperException("REPORTED_CREDENTIAL_SERVICE_ERROR",
        new Object[]{e});
  }

  static CSWrapperException catalogNotFoundInTable(String tableName) {
    return new CSWrapperException("CATALOG_NOT_FOUND_IN_TABLE_NAME", new Object[]{tableName});
  }

  static CSWrapperException schemaNotFoundInTable(String tableName) {
    return new CSWrapperException("SCHEMA_NOT_FOUND_IN_TABLE_NAME", new Object[]{tableName});
  }

  static CSWrapperException functionCanNotBePushed(String functionName, String databaseName) {
    return new CSWrapperException("FUNCTION_CAN_NOT_BE_PUSHED", new Object[]{functionName, databaseName});
  }

  static CSWrapperException incorrectParameterValue(String value) {
    return new CSWrapperException("INCORRECT_PARAMETER_VALUE",
        new Object[]{value});
  }

  /**
   * The parse failure is kept as the cause, while the rejected text is the message argument.
   */
  static CSWrapperException incorrectParameterIntegerExpected(String value, Exception cause) {
    CSWrapperException e =
        new CSWrapperException("INCORRECT_PARAMETER_INTEGER_EXPECTED", new Object[]{value});
    e.initCause(cause);
    return e;
  }

  static CSWrapperException incorrectParameterIntervalConstant(String interval) {
    return new CSWrapperException("INCORRECT_PARAMETER_INTERVAL_CONSTANT",
        new Object[]{interval});
  }

  static CSWrapperException unknownCommand(String cmd) {
    return new CSWrapperException("UNKNOWN_COMMAND", new Object[]{cmd});
  }

  static CSWrapperException invalidCommandLine(String commandLine) {
    return new CSWrapperException("INVALID_COMMAND", new Object[]{commandLine});
  }

  /**
   * The expected argument count is boxed and placed after the command name.
   */
  static CSWrapperException invalidNumberOfArgumentsInCommand(String cmd, int expected) {
    return new CSWrapperException("INVALID_NUMBER_OF_ARGUMENTS_IN_COMMAND", new Object[]{
        cmd, new Integer(expected)});
  }

  static CSWrapperException errorInXMLPingResult(String message) {
    return new CSWrapperException("CANNOT_PARSE_XML_PING_RESULT", new Object[]{message});
  }

  static CSWrapperException unsupportedDatabase(String dbType) {
    return new CSWrapperException("UNSUPPORTED_DATABASE",
        new Object[]{dbType});
  }

  /**
   * No arguments: the message key alone describes the rejected option.
   */
  static CSWrapperException unsupportedTopSampleOption() {
    return new CSWrapperException("TERADATA_TOP_WITH_SAMPLE_OPTION_NOT_SUPPORTED");
  }

  static CSWrapperException moreRowsThanAllowed(int maxRows) {
    return new CSWrapperException("QUERY_RETURNS_MORE_ROWS_THAN_ALLOWED", new Object[]{Integer
        .valueOf(maxRows)});
  }

  static CSWrapperException unsupportedCSAuthenticationMode(String mode) {
    return new CSWrapperException("UNSUPPORTED_CS_AUTHENTICATION_MODE",
        new Object[]{mode});
  }

  /**
   * Passing VOID explicitly has the same effect as the one-argument constructor.
   */
  static CSWrapperException updateQueriesNotEnabled() {
    return new CSWrapperException("UPDATE_QUERIES_NOT_ENABLED", VOID);
  }

  /**
   * Both values are passed through, in order, as the message arguments.
   */
  static CSWrapperException unsupportedDatasource(String nl, String dbms) {
    return new CSWrapperException("UNSUPPORTED_DATASOURCE", new Object[]{nl, dbms});
  }

  static CSWrapperException invalidSyntaxForVariable(String connectInit) {
		  return new CSWrapperException("INVALID_SYNTAX_FOR_VARIABLE",
	              new Object[]{"@Variable()", connectInit});
	  }
  /**
   * Names the unsupported variable, followed by the connection-init text it appeared in.
   */
  static CSWrapperException unsuportedVariable(String boeVariable, String connectInit) {
	  return new CSWrapperException("UNSUPPORTED_VARIABLE",
              new Object[]{boeVariable, connectInit});
  }
}
