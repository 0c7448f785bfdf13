package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.common.Component;

/**
 * This class defines helper methods to instantiate
 * {@link com.torvevia.datafederator.server.engine.parsers.ddl}
 * exceptions.
 */
public class DDLQueryPkgExceptionHelper {

    /** The component */
    static final Component COMPONENT = new Component(DDLQueryPkgExceptionHelper.class.getPackage(),
            "ddlquerypkg");

    /**
     * Creates an exception with a parse error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @param query
     *            the parsed query
     * @param reason
     *            the reason of the parsing error
     * @return the created exception
     */
    public static DDLParseException queryParsingError(final String query, final String reason) {
        // Argument order is query, then reason, and the message for this key depends on that
        // order.
        return new DDLParseException(COMPONENT, "QUERY_PARSING_ERROR",
                new Object[] { query, reason });
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @param identifier
     *            the invalid identifier
     * @return the created exception
     */
    public static DDLParseException invalidIdentifier(final String identifier) {
        return new DDLParseException(COMPONENT, "INVALID_IDENTIFIER", identifier);
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @param identifier
     *            the invalid session parameter name
     * @return the created exception
     */
    public static DDLParseException invalidSessionParameterName(final String identifier) {
        // The identifier can be null when AlterSessionNode receives no name for a command other
        // than RESET_ALL.
        return new DDLParseException(COMPONENT, "INVALID_SESSION_PARAMETER_NAME",
                identifier);
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @return the created exception
     */
    public static DDLParseException notAllowedColumnSpecification() {
        return new DDLParseException(COMPONENT, "NOT_ALLOWED_COLUMN_SPEC");
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @return the created exception
     */
    public static DDLParseException expectedCatalogSpecification() {
        return new DDLParseException(COMPONENT, "EXPECTED_CATALOG_SPEC");
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @return the created exception
     */
    public static DDLParseException notAllowedTableSpecification() {
        return new DDLParseException(COMPONENT, "NOT_ALLOWED_TABLE_SPEC");
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @return the created exception
     */
    public static DDLParseException notAllowedProcedureSpecification() {
        return new DDLParseException(COMPONENT, "NOT_ALLOWED_PROCEDURE_SPEC");
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @return the created exception
     */
    public static DDLParseException expectedProcedureSpecification() {
        return new DDLParseException(COMPONENT, "EXPECTED_PROCEDURE_SPEC");
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @param e
     *            the initial exception
     * @return the created exception
     */
    public static DDLParseException reportedError(final Exception e) {
        // The whole exception is passed as the single message argument.
        return new DDLParseException(COMPONENT, "REPORTED_ERROR", e);
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @param connectorName
     *            the connector name
     * @return the created exception
     */
    public static DDLParseException connectorIsReferenced(final String connectorName) {
        // The connector name is the only argument of this message.
        return new DDLParseException(COMPONENT, "CONNECTOR_IS_REFERENCED", connectorName);
    }

    /**
     * Creates an exception with a parse error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @param argument
     *            the parameter value
     * @param value
     *            the erroneous value
     * @return the created exception
     */
    public static DDLParseException invalidArgumentValue(final String argument,
            final String value) {
        // Argument order is argument name, then the erroneous value.
        return new DDLParseException(COMPONENT, "INVALID_ARGUMENT_VALUE",
                new Object[] { argument, value });
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key and containing the specified informations. <br>
     * 
     * @param authorizationId
     *            the user ID
     * @param action
     *            the request action
     * @return the created exception
     */
    public static DDLParseException insufficientPrivilegeForCommand(
            final String authorizationId, final String action) {
        // Argument order is user name, then action label. ConnectorNode passes labels such as
        // "CREATE CONNECTOR" or "DROP CONNECTOR".
        return new DDLParseException(COMPONENT, "INSUFFICIENT_PRIVILEGE_FOR_COMMAND",
                new Object[] { authorizationId, action });
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key. <br>
     * 
     * @return the created exception
     */
    public static DDLParseException insufficientPrivilegeForAlterSystem() {
        // An empty array selects the array constructor with no message arguments.
        return new DDLParseException(COMPONENT,
                "INSUFFICIENT_PRIVILEGE_FOR_ALTER_SYSTEM", new Object[0]);
    }

    /**
     * Creates an exception with an error message identified by the
     * corresponding message key. <br>
     * 
     * @return the created exception
     */
    public static DDLParseException missingArgument() {
        // An empty array selects the array constructor with no message arguments.
        return new DDLParseException(COMPONENT, "MISSING_ARGUMENT", new Object[0]);
    }

}
