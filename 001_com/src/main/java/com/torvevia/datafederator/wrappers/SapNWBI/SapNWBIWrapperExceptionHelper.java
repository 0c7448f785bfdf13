/*
 * Builds every exception for this wrapper. Each static method maps one failure case to a
 * resource-bundle message key, packs its details into an argument array and hands both to a
 * SapNWBIWrapperException tagged with the shared COMPONENT. The methods return the exception
 * without throwing it, so callers write the throw themselves. Only the JCo, connection and
 * container-name factories attach the original exception as cause. Others that take an exception
 * only embed it as a message argument. The two internalError variants skip message keys and build
 * a SapNWBIInternalException instead.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.spi.wrapper.BootstrapContextException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.service.CredentialServiceException;
import com.sap.conn.jco.JCoException;

/**
 * Helper class to facilitate creation of SapNWWrapperExceptions, uses the SapNWWrapperException class to create exceptions 
 * based on message keys.
 * 
 */
public class SapNWBIWrapperExceptionHelper {

	// allocate a constant for calling constructs without parameters
	private static final Object[] VOID = new String[0];
	
	// the publicly known component
	public static final Component COMPONENT = 
		new Component(SapNWBIWrapperExceptionHelper.class.getPackage(), "sapnwbiwrapper");
	
	/**
	 * RFC error code reported when the callback server is not reachable.
	 */
	public static final int RFC_ERROR_CODE_NO_CALLBACK_SERVER = 99;

	public static SapNWBIWrapperException credentialNotFoundForCallerImpersonation(String callerName) {
		return new SapNWBIWrapperException("CREDENTIAL_NOT_FOUND_FOR_CALLER_IMPERSONATION",
				new Object[] {callerName });
	}
	/**
	 * Both names go into the message arguments, caller first and database principal second.
	 */
	public static SapNWBIWrapperException credentialNotFoundForPrincipalMapping(String callerName,String dbPrincipalName) {
		return new SapNWBIWrapperException("CREDENTIAL_NOT_FOUND_FOR_PRINCIPAL_MAPPING",
				new Object[] {callerName, dbPrincipalName });
	}
	
	/**
	 * The credential service exception is only a formatting argument here; it is not set as cause,
	 * so its stack trace is not chained to the new exception.
	 */
	public static SapNWBIWrapperException reportedCredentialServiceError(CredentialServiceException e) {
		return new SapNWBIWrapperException("REPORTED_CREDENTIAL_SERVICE_ERROR", new Object[] { e });
	}

	public static SapNWBIWrapperException invalidCachedTableName(String name) {
		return new SapNWBIWrapperException("TABLE_NAME_NOT_VALID_IN_CACHE", new Object[] { name });
	}

	public static SapNWBIWrapperException invalidTableName(String name) {
		return new SapNWBIWrapperException("TABLE_NAME_NOT_VALID", new Object[] { name });
	}

	public static SapNWBIWrapperException invalidStrategyKey(String key) {
		return new SapNWBIWrapperException("STRATEGY_KEY_NOT_VALID", new Object[] { key });
	}

	/**
	 * Takes no input, and the only message argument is always the fixed text REFERENCE_DATE.
	 */
	public static SapNWBIWrapperException invalidRefDateQuery() {
		return new SapNWBIWrapperException("REFDATE_QUERY_NOT_VALID", new Object[] { "REFERENCE_DATE" });
	}

	public static SapNWBIWrapperException functionNotFound(String functionName) {
		return new SapNWBIWrapperException("FUNCTION_NOT_FOUND", new Object[] { functionName });
	}

	/**
	 * Uses the three-argument constructor, so e becomes the cause through initCause while its
	 * toString text also fills the message; a null e throws NullPointerException at e.toString()
	 * before any exception is built.
	 */
	public static SapNWBIWrapperException reportedJCoException(JCoException e) {
		return new SapNWBIWrapperException("REPORTED_JCO_EXCEPTION", new Object[] { e.toString() }, e);
	}

	public static SapNWBIWrapperException reportedRFCError(String errorText) {
		return new SapNWBIWrapperException("REPORTED_RFC_ERROR_MESSAGE", new Object[] {errorText });
	}

	/**
	 * Numeric overload with its own key, distinct from the text variant; the int is boxed first,
	 * so reportedRFCError(5) yields key REPORTED_RFC_ERROR_CODE with argument 5.
	 */
	public static SapNWBIWrapperException reportedRFCError(int errorCode) {
		return new SapNWBIWrapperException("REPORTED_RFC_ERROR_CODE", new Object[] {Integer.valueOf(errorCode) });
	}

	/**
	 * Passes RFC_ERROR_CODE_NO_CALLBACK_SERVER as the message argument, so the code users see
	 * always matches that constant.
	 */
	public static SapNWBIWrapperException callbackServerNotReachable() {
		return new SapNWBIWrapperException("CALLBACK_SERVER_UNREACHABLE", new Object[] {Integer.valueOf(RFC_ERROR_CODE_NO_CALLBACK_SERVER) });
	}
	
	/**
	 * No message key is involved: the text goes straight to SapNWBIInternalException, which is
	 * returned under the SapNWBIWrapperException type.
	 */
	public static SapNWBIWrapperException internalError(String text) {
		return new SapNWBIInternalException(text);
	}

	public static SapNWBIWrapperException internalError(String text, Throwable rootCause) {
		return new SapNWBIInternalException(text, rootCause);
	}

	/**
	 * Package-private, so only classes in this package can build it; like reportedJCoException it
	 * chains e as cause and also formats e.toString().
	 */
	static SapNWBIWrapperException connectionFailed(JCoException e) {
		return new SapNWBIWrapperException("CONNECTION_FAILED", new Object[] { e.toString() }, e);
	}

	public static SapNWBIWrapperException failedToGenerateCallbackProgramID(String lastProgramId) {
		return new SapNWBIWrapperException("CALLBACK_PROGRAM_ID_NOT_GENERATED", new Object[] { lastProgramId });
	}

	public static SapNWBIWrapperException noSNCparametersForConfiguration() {
		// This and the other argument-free factories allocate a fresh empty array; only
		// executeUpdateNotImplemented reuses VOID.
		return new SapNWBIWrapperException("NO_SNC_PARAMETERS_FOR_CONFIG", new Object[0]);
	}
	
	public static SapNWBIWrapperException noAuthorizationFilterParameter() {
		return new SapNWBIWrapperException("NO_AUTH_FILTER_PARAMETER", new Object[0]);
	}
	
	public static SapNWBIWrapperException pingException(Exception cause) {
		return new SapNWBIWrapperException("PING_DATA_EXCEPTION", new Object[] {cause});
	}
	
	public static SapNWBIWrapperException wrongPingReplyFromServer() {
		return new SapNWBIWrapperException("PING_DATA_WRONG", new Object[0]);
	}

	public static SapNWBIWrapperException pingTimeoutExpired() {
		return new SapNWBIWrapperException("PING_TIMEOUT_EXPIRED", new Object[0]);
	}

	/**
	 * The NumberFormatException becomes a message argument only, not the cause.
	 */
	public static SapNWBIWrapperException errorParseMaxPathLength(NumberFormatException exception) {
		return new SapNWBIWrapperException("INVALID_MAX_PATH_LENGTH", new Object[] {exception});
	}

	public static SapNWBIWrapperException negativeMaxPathLength() {
		return new SapNWBIWrapperException("NEGATIVE_MAX_PATH_LENGTH", new Object[0]);
	}

	/**
	 * Exception for commands that require the wrong number of arguments.
	 * @param command the command name
	 * @param expectedArgs the number of arguments needed
	 * @param actualArgs the number of arguments found
	 */
	public static SapNWBIWrapperException wrongNumberOfCommandArguments(String command, int expectedArgs, int actualArgs) {
		// Arguments keep the order command, expected, actual; for example a command given 0
		// arguments where 1 is required produces {command, 1, 0}.
		return new SapNWBIWrapperException("WRONG_NUMBER_OF_COMMAND_ARGUMENTS", new Object[] {command, Integer.valueOf(expectedArgs), Integer.valueOf(actualArgs) });
	}

	/**
	 * Exception for an unknown command.
	 * @param command the unknown command
	 * @return an exception
	 */
	static SapNWBIWrapperException unknownCommand(String command) {
		// Receives the full text handed to executeCommand, arguments included, so an input of "FOO
		// a b" is reported as "FOO a b" rather than just "FOO".
		return new SapNWBIWrapperException("UNKNOWN_COMMAND", new Object[] { command });
	}

	/**
	 * Exception on wrong parameter type for a certain attribute
	 * 
	 * @param attr the attribute
	 * @param requiredType the required type expected
	 * @param foundValue the value found
	 */
	static SapNWBIWrapperException wrongParameterType(String attr, String requiredType, String foundValue) {
		return new SapNWBIWrapperException("WRONG_PARAMETER_TYPE", new Object[] {attr, requiredType, foundValue });
	}

	/**
	 * Exception for undefined parameter name.
	 * 
	 * @param param the undefined parameter name.
	 */
	static SapNWBIWrapperException undefinedParameter(String param) {
		return new SapNWBIWrapperException("UNDEFINED_PARAMETER", new Object[] { param });
	}

	/**
	 * Exception for invalid column index.
	 * @param index the column index
	 */
	static SapNWBIWrapperException columnIndexOutOfRange(int index) {
		return new SapNWBIWrapperException("COLUMN_INDEX_OUT_OF_RANGE", new Object[] { Integer.valueOf(index) });
	}

	static SapNWBIWrapperException invalidEscapeSequence(String foundSequence) {
		return new SapNWBIWrapperException("ESCAPE_SEQUENCE_NOT_VALID", new Object[] { foundSequence });
	}

	static SapNWBIWrapperException dataTypeNotSupported(int wrapperType) {
		// The numeric wrapper type is turned into its readable name through WrapperTypes.typeName
		// before it reaches the message.
		return new SapNWBIWrapperException("DATA_TYPE_NOT_SUPPORTED", new Object[] { WrapperTypes.typeName(wrapperType) });
	}

	/**
	 * Exception for unsupported update execution.
	 */
	static SapNWBIWrapperException executeUpdateNotImplemented() {
		// Reuses the shared VOID empty array instead of allocating a new one.
		return new SapNWBIWrapperException("EXECUTE_UPDATE_NOT_IMPLEMENTED", VOID);
	}

	public static SapNWBIWrapperException maxConnectionsReached(int maxConnections) {
		return new SapNWBIWrapperException("MAX_CONNECTIONS_REACHED", new Object[] { Integer.valueOf(maxConnections)});
	}
	
	public static SapNWBIWrapperException failedToRetrieveContainerName(BootstrapContextException cause) {
		// Chains the bootstrap failure as cause and also uses its toString text as the message
		// argument.
		return new SapNWBIWrapperException("FAILED_TO_RETRIEVE_CONTAINER_NAME", 
				new Object[] { cause.toString() }, cause);
	}

	static SapNWBIWrapperException noRFCDestinationDefined(String uri) {
		return new SapNWBIWrapperException("NO_RFC_DESTINATION_DEFINED",
				new Object[] { uri});
	}

	public static SapNWBIWrapperException errorCreatingCallbackProgramID(int errorCode, String errorText) {
		// errorCode is autoboxed to Integer and comes before errorText in the argument array.
		return new SapNWBIWrapperException("ERROR_CREATING_CALLBACK_PROGRAM_ID",
				new Object[] { errorCode, errorText });
	}

	public static SapNWBIWrapperException couldNotStartJCoServer() {
		return new SapNWBIWrapperException("COULD_NOT_START_JCO_SERVER",
				   new Object[] {});
	}
}
