package com.torvevia.datafederator.wrappers.XML.Commons.Exception;

import com.torvevia.datafederator.common.Component;

import java.util.Locale;

/**
 * Static factory for every XMLException of the XML wrapper. Each method passes a fixed message key
 * and an argument array in the order the key's message text expects, so the key string and the
 * argument order must stay in step with the message resources.
 */
public class XMLExceptionFactory {

    /**
     * Shared component descriptor built from this package and the "xmlwrapper" name. It is
     * package-private, so only classes in this package can reach it.
     */
    static final Component COMPONENT = new Component(XMLExceptionFactory.class.getPackage(), "xmlwrapper");

    /**
     * Always returns null whatever the key, arguments or locale, so this layer never supplies
     * translated text itself.
     */
    public static String translateMessage(String messageKey, Object[] argv, Locale locale) {
        // Do nothing at this layer.
        return null;
    }

    /**
     * The message travels as the single message argument, not as a cause, so any stack trace of
     * the original failure is not carried along.
     */
    public static XMLException metadataInitializationError(String exceptionMessage) {
        return new XMLException("COULD_NOT_INITIALIZE_METADATA_FROM_WD", new Object [] {exceptionMessage});
    }

    public static XMLException dataInitializationError(String errorMessage) {
        return new XMLException("COULD_NOT_INITIALIZE_DATA_FROM_WD", new Object[] {errorMessage});
    }

    /**
     * Uses the key INVALID_XML_DATA, which is a different key from the one errorXMLParse uses.
     * Callers choosing between the two pick a different message.
     */
    public static XMLException xmlParseError(String errorMessage) {
        return new XMLException("INVALID_XML_DATA", new Object[] { errorMessage });
    }

    public static XMLException dtdFileError(String errorMessage) {
        return new XMLException("INVALID_DTD_FILE", new Object [] {errorMessage});
    }

    public static XMLException inputStreamError(String errorMessage) {
        return new XMLException("INVALID_INPUT_STREAM", new Object [] {errorMessage});
    }

    /**
     * Uses the key NOT_SUPPORTED_SQL_PREDICATE, which is a different key from the one
     * errorNotSupportedPredicate uses.
     */
    public static XMLException notSupportedSQLPredicateError(String errorMessage) {
        return new XMLException("NOT_SUPPORTED_SQL_PREDICATE", new Object[] {errorMessage});
    }

    public static XMLException invalidColumnNameInWhereClauseError(String errorMessage) {
        return new XMLException("INVALID_COLUMN_NAME_IN_WHERE_CLAUSE", new Object[] {errorMessage});
    }

    public static XMLException unknownTypeOfConstantInWhereClauseError(String errorMessage) {
        return new XMLException("UNKNOWN_TYPE_OF_CONSTANT_IN_WHERE_CLAUSE", new Object [] {errorMessage});
    }

    public static XMLException unknownWhereClauseAttributeError(String errorMessage) {
        return new XMLException("UNKNOWN_ATTRIBUTE_NAME_IN_WHERE_CLAUSE", new Object [] {errorMessage});
    }

    public static XMLException noFileError(String errorMessage) {
        return new XMLException("INEXISTENT_FILE", new Object [] {errorMessage});
    }

    public static XMLException invalidFilePathError(String errorMessage) {
        return new XMLException("INVALID_FILE_PATH", new Object [] {errorMessage});
    }

    public static XMLException invalidFileError(String errorMessage) {
        return new XMLException("INVALID_FILE", new Object [] {errorMessage});
    }

    public static XMLException emptyFileListError(String errorMessage) {
        return new XMLException("EMPTY_FILE_LIST", new Object [] {errorMessage});
    }

    public static XMLException couldNotConnectToFTPError(String errorMessage) {
        return new XMLException("COULD_NOT_CONNECT_TO_FTP_ADDRESS", new Object [] {errorMessage});
    }

    public static XMLException invalidFTPCredentialsError(String errorMessage) {
        return new XMLException("INVALID_FTP_CREDENTIALS", new Object [] {errorMessage});
    }

    public static XMLException invalidFTPPathError(String errorMessage) {
        return new XMLException("INVALID_FTP_PATH", new Object [] {errorMessage});
    }

    public static XMLException invalidFTPFileError(String errorMessage) {
        return new XMLException("INVALID_FTP_FILE", new Object [] {errorMessage});
    }

    public static XMLException emptyFTPFileListError(String errorMessage) {
        return new XMLException("EMPTY_FTP_FILE_LIST", new Object [] {errorMessage});
    }

    public static XMLException defaultFTPIOError(String errorMessage) {
        return new XMLException("FTP_IO_EXCEPTION", new Object [] {errorMessage});
    }

    public static XMLException httpStreamNotOpenedError(String errorMessage) {
        return new XMLException("HTTP_STREAM_NOT_OPENED", new Object [] {errorMessage});
    }

    public static XMLException defaultHTTPIOError(String errorMessage) {
        return new XMLException("HTTP_IO_EXCEPTION", new Object [] {errorMessage});
    }

    public static XMLException malformedURLError(String errorMessage) {
        return new XMLException("MALFORMED_URL", new Object [] {errorMessage});
    }

    public static XMLException localizationConfigGroupingSizeError(String errorMessage) {
        return new XMLException("LOCALIZATION_CONFIG_GROUPING_SIZE_ERROR", new Object[] {errorMessage});
    }

    public static XMLException genericSMBError(String errorMessage) {
        return new XMLException("GENERIC_SMB_ERROR", new Object[] {errorMessage});
    }

    public static XMLException dataAccessSMBError(String errorMessage) {
        return new XMLException("DATA_ACCESS_SMB_ERROR", new Object[] {errorMessage});
    }

    /**
     * Uses the key XML_PATH_PARSE_ERROR, which is a different key from the one errorPathParse
     * uses.
     */
    public static XMLException xmlPathParseError(String errorMessage) {
        return new XMLException("XML_PATH_PARSE_ERROR", new Object[] {errorMessage});
    }

    public static XMLException xmlParserInitializationError(String errorMessage) {
        return new XMLException("XML_PARSER_INITIALIZATION_ERROR", new Object[] {errorMessage});
    }

    public static XMLException notRecognizedXSTypeError(String errorMessage) {
        return new XMLException("NOT_RECOGNIZED_XS_TYPE_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorURISyntaxException(String errorMessage) {
        return new XMLException("URI_SYNTAX_EXCEPTION", new Object[] {errorMessage});
    }

    public static XMLException errorKeysNotFound(String errorMessage) {
        // The key spelling KEY_NO_FOUND_ERROR must match the resource entry exactly, so it must
        // not be reworded here alone.
        return new XMLException("KEY_NO_FOUND_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorPrimaryKeysNotFound(String errorMessage) {
        // The key PRIMARY_KEY_NO_FOUND_ERROR must likewise match its resource entry exactly.
        return new XMLException("PRIMARY_KEY_NO_FOUND_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorNumberFormat(String errorMessage) {
        return new XMLException("NUMBER_FORMAT_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorXMLParse(String errorMessage) {
        return new XMLException("XML_PARSE_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorDTDParse(String errorMessage) {
        return new XMLException("DTD_PARSE_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorNotSupportedPredicate(String errorMessage) {
        return new XMLException("NOT_SUPPORTED_PREDICATE_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorNotSupportedFunction(String errorMessage) {
        return new XMLException("NOT_SUPPORTED_FUNCTION_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorSQLError(String errorMessage) {
        return new XMLException("SQL_ERROR", new Object [] {errorMessage});
    }

    public static XMLException errorInvalidColumnName(String errorMessage) {
        return new XMLException("INVALID_COLUMN_NAME_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorNotTreatedConstantType(String errorMessage) {
        return new XMLException("NOT_TREATED_CONSTANT_TYPE_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorStreamListNotOpened(String errorMessage) {
        return new XMLException("STREAMLIST_NOT_OPENED_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorNotImplementedMethod(String errorMessage) {
        return new XMLException("NOT_IMPLEMENTED_METHOD_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorPathParse(String errorMessage) {
        return new XMLException("PATH_PARSE_ERROR", new Object[] {errorMessage});
    }

    /**
     * Methods with no parameter use the key-only constructor, so their message has no placeholders
     * to fill.
     */
    public static XMLException errorImportSchemaLocationNotFound() {
        return new XMLException("IMPORT_SCHEMA_LOCATION_NOT_FOUND_ERROR");
    }

    public static XMLException errorIncludeSchemaLocationNotFound() {
        return new XMLException("INCLUDE_SCHEMA_LOCATION_NOT_FOUND_ERROR");
    }

    public static XMLException errorWDFKCNAMEFKTNAMENULLERROR() {
        return new XMLException("WD_FKCNAME_FKTNAME_NULL_ERROR");
    }

    /**
     * The argument is the attribute name itself, not a free-text message.
     */
    public static XMLException errorNOPATHORSYSTEMATTERROR(String attName) {
        return new XMLException("NO_PATH_OR_SYSTEM_ATT_ERROR", new Object[] {attName});
    }

    public static XMLException errorMANDATORYCOLUMNATTRIBUTEMISSINGERROR() {
        return new XMLException("MANDATORY_COLUMN_ATTRIBUTE_MISSING_ERROR");
    }

    public static XMLException errorMANDATORYTABLEATTRIBUTEMISSINGERROR() {
        return new XMLException("MANDATORY_TABLE_ATTRIBUTE_MISSING_ERROR");
    }

    /**
     * Two arguments, in this order: the directory path first, then the file pattern. Swapping them
     * swaps the placeholders in the message.
     */
    public static XMLException errorINVALIDFILEACCESSPARAMETERSERROR(String directoryPath, String filePattern) {
        return new XMLException("INVALID_FILE_ACCESS_PARAMETERS_ERROR", new Object[] {directoryPath, filePattern});
    }

    public static XMLException errorINVALIDDTDDEFINITIONERROR(String errorMessage) {
        return new XMLException("INVALID_DTD_DEFINITION_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorFILEIOERROR(String errorMessage) {
        return new XMLException("FILE_IO_ERROR", new Object[] {errorMessage});
    }

    public static XMLException errorRESULTSETNOTINITIALIZEDERROR() {
        return new XMLException("RESULT_SET_NOT_INITIALIZED_ERROR");
    }

    /**
     * The index arrives already as a String. Callers convert it before the call.
     */
    public static XMLException errorWRONGCOLUMNINDEXERROR(String index) {
        return new XMLException("WRONG_COLUMN_INDEX_ERROR", new Object[] {index});
    }

    public static XMLException errorTABLENOTFOUNDERROR(String tableName) {
        return new XMLException("TABLE_NOT_FOUND_ERROR", new Object[] {tableName});
    }

    public static XMLException errorTABLECOLUMNSNOTFOUNDERROR(String tableName) {
        return new XMLException("TABLE_COLUMNS_NOT_FOUND_ERROR", new Object[] {tableName});
    }

    public static XMLException errorINVALIDWRAPPERUNIONQUERYERROR(String query) {
        return new XMLException("INVALID_WRAPPERUNIONQUERY_ERROR", new Object[] {query});
    }

    public static XMLException errorNODATAINPUTSTREAMERROR() {
        return new XMLException("NO_DATAINPUTSTREAM_ERROR");
    }

    public static XMLException errorINVALIDWDDATASECTIONERROR() {
        return new XMLException("INVALID_WD_DATA_SECTION_ERROR");
    }

    public static XMLException errorINVALIDWDCONNECTIONSECTIONERROR() {
        return new XMLException("INVALID_WD_CONNECTION_SECTION_ERROR");
    }

    public static XMLException errorGenericIOException(String errorMessage) {
        return new XMLException("GENERIC_IO_EXCEPTION", new Object[] {errorMessage});
    }

    /**
     * Reuse of this message key by other methods would merge two distinct error reports.
     */
    public static XMLException errorInvalidPlanQuery(String planQuery) {
        return new XMLException("INVALID_PLANQUERY", new Object[] {planQuery});
    }

    public static XMLException errorServiceConnectionNodeInWSWD() {
        return new XMLException("INVALID_SERVICE_CONNECTION_ELEMENT");
    }

    public static XMLException errorNoWSDLDefinitionFound() {
        return new XMLException("INVALID_WSDL");
    }

    /**
     * Only the message of the forwarded exception is kept; its type and stack trace are dropped.
     */
    public static XMLException errorWrapperException(final String exceptionMessage) {
        return new XMLException("FORWARDED_GENERIC_EXCEPTION", new Object[] {exceptionMessage});
    }

    /**
     * Error in case a null column value is obtained.
     *
     * @param columnIndex number of the column affected by the error.
     * @return a XMLException instance for the error description.
     */
    public static XMLException errorConversionNullColumnValue(int columnIndex) {
        // Autoboxing turns the int index into an Integer, so the message formatter receives a
        // number, not text.
        return new XMLException("NULL_COLUMN_VALUE", new Object[] {columnIndex});
    }

    /**
     * Error in case an error condition is found for a specific column type conversion.
     *
     * @param origValue name of the original value to convert.
     * @param targetType name of the target type to convert to.
     * @return a XMLException instance for the error description.
     */
    public static XMLException errorConversionColumnValue(String origValue, String targetType) {
        // The original value comes first and the target type second. For example, ("abc",
        // "INTEGER") fills the placeholders in that order.
        return new XMLException("ERROR_COLUMN_VALUE_CONVERSION", new Object[] {origValue, targetType});
    }

    /**
     * Error in case the operating system user was not found for the caller in credential mapping.
     *
     * @param princName name of the operation system user that was searched in the mapping..
     * @return a XMLException instance for the error description.
     */
    public static XMLException credentialNotFoundForCallerImpersonation(String princName) {
        return new XMLException("CREDENTIAL_NOT_FOUND_FOR_CALLER_IMPERSONATION", new Object[] {princName});
    }


    /**
     * Error in case an error was reported by the credential service.
     *
     * @param origValue message returned by the credential service.
     * @return a XMLException instance for the error description.
     */
    public static XMLException reportedCredentialServiceError(String origValue) {
        return new XMLException("REPORTED_CREDENTIAL_SERVICE_ERROR", new Object[] {origValue});
    }

    /**
     * Error in case the credential was not found for the specified principal/domain for principal mapping.
     *
     * @param principalName name of the principal for principal mapping.
     * @param logindomain name of the login domain for principal mapping.
     * @return a XMLException instance for the error description.
     */
    public static XMLException credentialNotFoundForPrincipalMapping(String principalName, String logindomain) {
            // The principal name comes first and the login domain second.
            return new XMLException("CREDENTIAL_NOT_FOUND_FOR_PRINCIPAL_MAPPING", new Object[] {principalName, logindomain});
    }

    /**
     * Error in case the credential were not found for web service request.
     *
     * @return a XMLException instance for the error description.
     */
    public static XMLException credentialsNotFound() {
        return new XMLException("CREDENTIALS_NOT_FOUND");
    }

    /**
     * Error in case the credentials to be submited to the webservice are invalid.
     *
     * @param username the username associated to the webservice invocation that encoutered error.
     * @return a XMLException instance for the error description.
     */
    public static XMLException invalidCredentialsForWebService(String username) {
        // The user name becomes part of the message text.
        return new XMLException("WEBSERVICE_INVALID_CREDENTIALS", new Object[] {username});
    }

    /**
     * Error in case an internal server error (HTTP 500) is received from a given URL.
     *
     * @param url the complete url that generated the server error.
     * @param errorMessage error message received from server.
     * @return a XMLException instance for the error description.
     */
    public static XMLException httpInternalServerError(String url, String errorMessage) {
        // The URL comes first and the server message second. The same order is used by
        // httpPOSTError and soapServerError.
        return new XMLException("HTTP_INTERNAL_SERVER_ERROR", new Object[] {url, errorMessage});
    }

    /**
     * Error in case error is thrown after a HTTP POST.
     *
     * @param url the complete url that the erros is generated for.
     * @param errorMessage error message received from server.
     * @return a XMLException instance for the error description.
     */
    public static XMLException httpPOSTError(String url, String errorMessage) {
        return new XMLException("HTTP_POST_ERROR", new Object[] {url, errorMessage});
    }

    /**
     * Error in case an unknow response http code is received from a given URL.
     *
     * @param url the complete url that generated the server error.
     * @param responseCode response code received from server.
     * @return a XMLException instance for the error description.
     */
    public static XMLException httpUnknownServerResponse(String url, String responseCode) {
        // The response code is passed as a String, not an int.
        return new XMLException("UNKNOWN_SERVER_RESPONSE", new Object[] {url, responseCode});
    }

    /**
     * Error in case error is thrown out after a successful HTTP POST and SOAP server errors are received.
     *
     * @param url the complete url that the erros is generated for.
     * @param errorMessage error message received from server.
     * @return a XMLException instance for the error description.
     */
    public static XMLException soapServerError(String url, String errorMessage) {
        // Shares its key with soapServerErrorWithCause, so both produce the same message text and
        // differ only in whether a cause is attached.
        return new XMLException("SOAP_INTERNAL_SERVER_ERROR", new Object[] {url, errorMessage});
    }

    /**
     * Same as soapServerError, with an XMLException cause added.
     */
    public static XMLException soapServerErrorWithCause(String url, String errorMessage, XMLException cause) {
        // The only factory method that attaches a cause. Pass null here and it behaves as the
        // three-argument constructor decides.
        return new XMLException("SOAP_INTERNAL_SERVER_ERROR", new Object[] {url, errorMessage}, cause);
    }

    /**
     * SOAP server error that only needs the detail section content received from the server.
     */
    public static XMLException soapDetailedServerError(String detailContent) {
        // Carries just the detail content of the response, with no URL argument.
        return new XMLException("SOAP_DETAIL_INTERNAL_SERVER_ERROR", new Object[] {detailContent});
    }

    /**
     * Error in case an error condition is found when trying to retrieve parameter value as a string.
     *
     * @param sqlExceptionLocalizedMessage localized message of the SQL exception.
     * @return a XMLException instance for the error description.
     */
    public static XMLException getParameterValueSQLException(String sqlExceptionLocalizedMessage) {
        return new XMLException("PARAMETER_VALUE_SQL_EXCEPTION", new Object[] {sqlExceptionLocalizedMessage});
    }

   /**
    * Error in case an invalid schema path was defined in XML file or stream.
    *
    * @param xmlPath the path defined in XML that was incorrectly specified.
    * @return a XMLException instance for the error description.
    */
    public static XMLException invalidResourceIdentifierException(String xmlPath) {
        return new XMLException("INVALID_RESOURCE_LOCATION_EXCEPTION", new Object[] {xmlPath});
    }

    /**
    * Error in case the connection information for accessing the web service resource (information provided
    *    using the properties "resource", "protocol", "host", "port" and "ressourceName" is not correctly specified.
    *
    * @return a XMLException instance for the error description.
    */
    public static XMLException invalidConnectionInformation() {
        // No arguments, so the message cannot say which of the connection properties was wrong.
        return new XMLException("INVALID_CONNECTION_INFORMATION");
    }

    /**
     * Error in case an error generating the web service access plan is encountered
     *  (resulting from connection information for accessing the web service resource (information provided
     *  using the properties "resource", "protocol", "host", "port" and "ressourceName" is not correctly specified).
     *
     * @param protocol the specified protocol(resource, protocol, host, port and ressourceName) that was not correctly specified.
     * @return a XMLException instance for the error description.
     */
    public static XMLException invalidProtocolSpecification(String protocol) {
        // Only the protocol value is reported, even though the failure can stem from any of the
        // connection properties.
        return new XMLException("INVALID_PROTOCOL_SPECIFICATION", new Object[] {protocol});
    }

    /**
     * Error in case XplanGenetationException is intercepted.
     *
     * @param exceptionMessage message of the intercepted exception.
     * @return a XMLException instance for the error description.
     */
    public static XMLException xplanGenerationException(final String exceptionMessage) {
        return new XMLException("XPLAN_GENERATION_EXCEPTION", new Object[] {exceptionMessage});
    }

    /**
     * Generic error to be used for catching internal errors.
     * @param errorMessage.
     * @return a XMLException instance for the error description.
     */
    public static XMLException internalError(String errorMessage) {
        return new XMLException("XML_INTERNAL_ERROR", new Object [] {errorMessage});
    }

    /**
     * Error in case SOAPBinding had invalid header info when parsing WD.
     *
     * @param errorMessage.
     * @return a XMLException instance for the error description.
     */
    public static XMLException invalidSOAPHeaderInWD(String errorMessage) {
        return new XMLException("INVALID_HEADER_IN_WD", new Object [] {errorMessage});
    }

    /**
     * Error in case parsing WSDL doc is failed.
     *
     * @param exceptionMessage.
     * @return a XMLException instance for the error description.
     */
    public static XMLException wsdlParseException(String exceptionMessage) {
        return new XMLException("WSDL_PARSE_EXCEPTION", new Object[] {exceptionMessage});
    }

    /**
     * Error to be used if uri cannot be recognized.
     * @param uriAsString.
     * @return a XMLException instance for the error description.
     */
    public static XMLException unknownURIFormatException(String uriAsString) {
        return new XMLException("UNKNOWN_URI_FORMAT_EXCEPTION", new Object [] {uriAsString});
    }

    /**
     * Error in case invalid SOAP HTTP timeout is specified in WD.
     * @param errorMessage.
     * @return a XMLException instance for the error description.
     */
    public static XMLException invalidHTTPTimetoutInWD(String errorMessage) {
        return new XMLException("INVALID_HTTP_TIMEOUT_IN_WD", new Object [] {errorMessage});
    }

    /**
     * Error in case invalid proxy port number is specified in WD.
     * @param errorMessage.
     * @return a XMLException instance for the error description.
     */
    public static XMLException invalidProxyPortInWD(String errorMessage) {
        return new XMLException("INVALID_HTTP_PROXY_PORT_IN_WD", new Object [] {errorMessage});
    }

    /**
     * Error in case a DTD definition was specified in the XML.
     *
     * @return a XMLException instance for the error description.
     */
    public static XMLException dtdDefintionNotSupported() {
        // Distinct from the DTD file and DTD parse errors: this one marks the presence of a DTD
        // itself as the failure, not a fault inside it.
        return new XMLException("DTD_DEFINITION_NOT_SUPPORTED");
    }

    /**
     * Error in case http client cannot identify host.
     * @param serverName name of the server that could not be identified.
     * @return a XMLException instance for the error description.
     */
    public static XMLException httpUnknownServer(String serverName) {
        return new XMLException("HTTP_UNKNOWN_SERVER", new Object [] {serverName});
    }

    /**
     * Error in case SOAP message is in an unsupported encoding format.
     *
     * @param errorMessage.
     * @return a XMLException instance for the error description.
     */
    public static XMLException unknownSOAPMessageEncoding(String errorMessage) {
        return new XMLException("UNKNOWN_SOAP_MESSAGE_ENCODING", new Object [] {errorMessage});
    }

    /**
     * Error when protocol is missing in XML wrapper definition.
     *
     * @return a XMLException instance for the error description.
     */
    public static XMLException errorMissingProtocol() {
        return new XMLException("PROTOCOL_MISSING_IN_XML_WRAPPER_DEFINITION");
    }

    /**
     * Error when protocol is unsupported in XML wrapper definition.
     *
     * @param protocol name of the protocol unsupported by the XML Wrapper.
     * @return a XMLException instance for the error description.
     */
    public static XMLException errorUnsupportedProtocol(String protocol) {
        // The rejected protocol name is the only argument.
        return new XMLException("UNSUPPORTED_PROTOCOL_IN_XML_WRAPPER_DEFINITION", new Object[] {protocol});
    }

    /**
     * Error when host is missing in XML wrapper definition.
     *
     * @return a XMLException instance for the error description.
     */
    public static XMLException errorHostMissing() {
        return new XMLException("HOST_MISSING_IN_XML_WRAPPER_DEFINITION");
    }

}
