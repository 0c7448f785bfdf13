package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.server.wrappermanager.WrapperInfo;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;

import java.sql.Types;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * This class is a Node for all operations associated to a connector.
 */
public class ConnectorNode extends AbstractDDLNode {
    /**
     * The operation to perform on the connector.
     */
    private DDLOperation operation;

    /**
     * The targeted connector.
     */
    private String connectorName;

    /**
     * The new connector name
     */
    private String newConnectorName;

    /**
     * The connector configuration, only for a creation/alteration.
     */
    private String connectorConfiguration;

    /**
     * The updated connector properties, only for a specific properties alter.
     */
    private Map<String, String> updatedProperties;

    /**
     * True if the connector is temporary, only for a creation
     */
    private boolean isTemporary;

    /**
     * True if the connector is droped with CASCADE keyword, only for a drop
     */
    private boolean forceCascade;

    /**
     * True if the operation don't need to throw exception the connector is not
     * defined, drop only.
     * 
     */
    private boolean ifExists;

    /**
     * The connector options, only for a creation
     */
    private Map<String, String> options;

    /**
     * These labels appear in privilege errors, and the first two also start the text of
     * getSecuredQuery.
     */
    private static final String CREATE_CONNECTOR = "CREATE CONNECTOR";

    private static final String ALTER_CONNECTOR = "ALTER CONNECTOR";

    private static final String DROP_CONNECTOR = "DROP CONNECTOR";

    /**
     * Connector info after operation
     */
    private WrapperInfo connectorInfo;

    /**
     * {@inheritDoc DDLNode#execute(ServerQueryContext)} <br>
     * <br>
     * Performs the operation on the targeted connector and return the result
     * message.
     * 
     * @param queryContext
     *            the context in which the query is executed
     * @return the message containing the result
     * @throws LeSelectException
     *             if the user does not have the permission to perform the
     *             query or if the operation fails
     */
    public LSResultSet execute(ServerQueryContext queryContext)
            throws LeSelectException {
        ConnectionContext connectionContext = queryContext
                .getConnectionContext();
        Locale locale = connectionContext.getLocale();
        String user = connectionContext.getUser().getName();
        WrapperManager wrapperManager = WrapperManager.getInstance();
        WrapperReference wr = new WrapperReference(connectorName);
        // This is cleared before any check so that a failed or refused run leaves no stale info.
        // getClusterEvent then produces no connector event.
        connectorInfo = null;
        String message;

        switch (operation) {
        case CREATE:
            // Temporary connectors are created without an authorization check.
            if (!isTemporary) {
                // Creation passes the options to the authorization check; the other operations
                // check only the connector name.
                if (!connectionContext.checkAuthorization(
                        DBAction.CREATE_CONNECTOR, connectorName, options)) {
                    throw DDLQueryPkgExceptionHelper
                            .insufficientPrivilegeForCommand(user, CREATE_CONNECTOR);
                }
            }
            connectorInfo = wrapperManager.create(wr, connectorConfiguration,
                    options, isTemporary, connectionContext);
            message = DDLQueryPkgMessageHelper.connectorCreated(locale,
                    connectorName);
            break;
        case ALTER:
        case ALTER_PROPERTIES:
            if (!connectionContext.checkAuthorization(
                    DBAction.ALTER_CONNECTOR, connectorName)) {
                throw DDLQueryPkgExceptionHelper
                        .insufficientPrivilegeForCommand(user, ALTER_CONNECTOR);
            }
            // ALTER and ALTER_PROPERTIES share this branch. When both a configuration and
            // properties are given, the configuration is applied first and the info from
            // alterProperties is the one kept.
            if (connectorConfiguration != null) {
                connectorInfo = wrapperManager.alter(wr, connectorConfiguration,
                        connectionContext);
            }
            if (updatedProperties != null) {
                connectorInfo = wrapperManager.alterProperties(wr,
                        updatedProperties, connectionContext);
            }
            message = DDLQueryPkgMessageHelper.connectorAltered(locale,
                    connectorName);
            break;
        case RESET:
            if (!connectionContext.checkAuthorization(
                    DBAction.ALTER_CONNECTOR, connectorName)) {
                throw DDLQueryPkgExceptionHelper
                        .insufficientPrivilegeForCommand(user, ALTER_CONNECTOR);
            }
            connectorInfo = wrapperManager.resetProperties(wr,
                    connectionContext);
            message = DDLQueryPkgMessageHelper.connectorPropertiesReset(locale,
                    connectorName);
            break;
        case DROP:
            // Only an explicit refusal blocks the drop; a null result does not.
            Boolean isAllowed = connectionContext.checkAuthorization(
                    DBAction.DROP_CONNECTOR, connectorName, true);

            // The drop proceeds only when the check returns true or null.
            if (isAllowed != null) {
                if (!isAllowed) {
                    throw DDLQueryPkgExceptionHelper
                            .insufficientPrivilegeForCommand(user, DROP_CONNECTOR);
                }
            }

            connectorInfo = wrapperManager.drop(wr, ifExists, connectionContext);
            // A null result from drop is reported as an invalid connector instead of an error. It
            // also means no drop event is broadcast.
            if (connectorInfo != null) {
                message = DDLQueryPkgMessageHelper.connectorDropped(locale,
                        connectorName, forceCascade);
            } else {
                message = DDLQueryPkgMessageHelper.invalidConnector(locale,
                        connectorName);
            }
            break;
        case RENAME:
            if (!connectionContext.checkAuthorization(
                    DBAction.ALTER_CONNECTOR, connectorName)) {
                throw DDLQueryPkgExceptionHelper
                        .insufficientPrivilegeForCommand(user, ALTER_CONNECTOR);
            }
            // newConnectorName is set only by buildRenameConnectorNode.
            WrapperReference newWr = new WrapperReference(newConnectorName);
            connectorInfo = wrapperManager.rename(wr, newWr, connectionContext);
            message = DDLQueryPkgMessageHelper.connectorRenamed(locale,
                    connectorName, newConnectorName);
            break;
        case REFRESH:
            if (!connectionContext.checkAuthorization(
                    DBAction.ALTER_CONNECTOR, connectorName)) {
                throw DDLQueryPkgExceptionHelper
                        .insufficientPrivilegeForCommand(user, ALTER_CONNECTOR);
            }
            connectorInfo = wrapperManager.refresh(wr, connectionContext);
            message = DDLQueryPkgMessageHelper.connectorRefreshed(locale,
                    connectorName);
            break;
        default:
            // Any operation without a case here, such as one added to DDLOperation later, fails
            // instead of returning an empty result.
            throw new LeSelectInternalException("Unsupported operation:"
                    + operation);
        }

        return new BasicResultSet(queryContext, new String[] {
                "Result" },
                new int[] { Types.VARCHAR },
                new String[][] { { message } });
    }

    /**
     * Builds a {@code CREATE [TEMPORARY] CONNECTOR} node.
     * 
     * @param connector
     *            the targeted connector name
     * @param configuration
     *            the connector configuration
     * @param isTemporary
     *            true if connector is temporary
     * @param options
     *            the connector options
     * @return the built node
     */
    public static ConnectorNode buildCreateConnectorNode(final String connector,
            final String configuration,
            final boolean isTemporary,
            final Map<String, String> options
    ) {
        return new ConnectorNode(DDLOperation.CREATE, connector, configuration,
                null, isTemporary, false, false, options);
    }

    /**
     * Builds an {@code ALTER CONNECTOR RESET PROPERTIES} node.
     * 
     * @param connector
     *            the targeted connector name
     * @return the built node
     */
    public static ConnectorNode buildResetPropertiesConnectorNode(
            final String connector) {
        return new ConnectorNode(DDLOperation.RESET, connector, null, null, false,
                false, false, null);
    }

    /**
     * Builds an {@code ALTER CONNECTOR} node.
     * 
     * @param connector
     *            the targeted connector name
     * @param newConfiguration
     *            the new connector configuration
     * @param properties
     *            the properties to change
     * @return the built node
     */
    public static ConnectorNode buildAlterConnectorNode(
            final String connector, final String newConfiguration,
            final Map properties) {
        // Non-null properties select ALTER_PROPERTIES. DDLQueryImpl turns that into a
        // change-properties event instead of an alter event, and getSecuredQuery returns null for
        // it.
        if (properties != null) {
            return new ConnectorNode(DDLOperation.ALTER_PROPERTIES, connector,
                    newConfiguration, properties, false, false, false, null);
        } else {
            return new ConnectorNode(DDLOperation.ALTER, connector,
                    newConfiguration, properties, false, false, false, null);
        }
    }

    /**
     * Builds an {@code RENAME CONNECTOR} node.
     * 
     * @param currentConnectorName
     *            the targeted connector name
     * @param newConnectorName
     *            the new connector name
     * @return the built node
     */
    public static ConnectorNode buildRenameConnectorNode(
            final String currentConnectorName, final String newConnectorName) {
        // The short constructor leaves the configuration, properties, options and flags at
        // null/false.
        ConnectorNode renameNode = new ConnectorNode(DDLOperation.RENAME,
                currentConnectorName);
        renameNode.newConnectorName = newConnectorName;
        return renameNode;
    }

    /**
     * Builds an {@code REFRESH CONNECTOR} node.
     * 
     * @param connectorName
     *            the targeted connector name
     * @return the built node
     */
    public static ConnectorNode buildRefreshConnectorNode(
            final String connectorName) {
        ConnectorNode refreshNode = new ConnectorNode(DDLOperation.REFRESH,
                connectorName);
        return refreshNode;
    }

    /**
     * Builds a {@code DROP [IF EXISTS] CONNECTOR [FORCE CASCADE]} node.
     * 
     * @param connector
     *            the targeted connector name
     * @param ifExists
     *            error for undefined connector if false
     * @param forceCascade
     *            true if the CASCADE keyword was given
     * @return the built node
     */
    public static ConnectorNode buildDropConnectorNode(final String connector,
            final boolean ifExists,
            final boolean forceCascade) {
        // Arguments follow the constructor order: isTemporary, ifExists, forceCascade.
        return new ConnectorNode(DDLOperation.DROP, connector, null, null,
                false, ifExists, forceCascade, null);
    }

    /**
     * Private constructor to force use of static factory methods.
     * 
     * @param operation
     *            the operation requested on the connector
     * @param connectorName
     */
    private ConnectorNode(final DDLOperation operation,
            final String connectorName) {
        this.operation = operation;
        this.connectorName = connectorName;
    }

    /**
     * Private constructor to force use of static factory methods.
     * 
     * @param operation
     * @param connectorName
     * @param connectorConfiguration
     * @param properties
     * @param isTemporary
     * @param ifExists
     * @param forceCascade
     * @param options
     */
    private ConnectorNode(final DDLOperation operation,
            final String connectorName, final String connectorConfiguration,
            final Map<String, String> properties, final boolean isTemporary,
            final boolean ifExists, final boolean forceCascade,
            final Map<String, String> options) {
        // Properties are stored as updatedProperties; a non-null map is what triggers
        // alterProperties in execute.
        this.operation = operation;
        this.connectorName = connectorName;
        this.connectorConfiguration = connectorConfiguration;
        this.updatedProperties = properties;
        this.isTemporary = isTemporary;
        this.forceCascade = forceCascade;
        this.ifExists = ifExists;
        this.options = options;
    }

    /**
     * Gets the connector info.
     * 
     * @return the connector info
     */
    public WrapperInfo getConnectorInfo() {
        return connectorInfo;
    }

    /**
     * Gets the operation performed on the connector.
     * 
     * @return the operation performed on the connector
     */
    public DDLOperation getOperation() {
        return operation;
    }

    /**
     * {@inheritDoc DDLNode#getSecuredQuery()}
     */
    @Override
    public String getSecuredQuery() {
        // The configuration is always masked as "***"; option values are kept, escaped. Example:
        // CREATE TEMPORARY CONNECTOR c CONFIGURATION = *** OPTION MODE = 'ro'.
        StringBuilder sb = new StringBuilder();
        if (this.operation == DDLOperation.CREATE) {
            sb.append(CREATE_CONNECTOR);
            if (this.isTemporary) {
                sb.append(" TEMPORARY ");
            } else {
                sb.append(' ');
            }
            sb.append(this.connectorName);
            sb.append(' ');
            sb.append("CONFIGURATION");
            sb.append(" = ***");
            sb.append(optionsToString());
        } else if (this.operation == DDLOperation.ALTER) {
            sb.append(ALTER_CONNECTOR);
            sb.append(' ');
            sb.append(this.connectorName);
            sb.append(" SET ");
            sb.append("CONFIGURATION");
            sb.append(" = ***");
        } else {
            // Every other operation, including ALTER_PROPERTIES, returns null, so the query is not
            // logged.
            return null;
        }

        return sb.toString();
    }

    /**
     * Each entry adds " OPTION KEY = 'value',"; the final comma is then removed. Example:
     * {mode=ro, x=y} gives " OPTION MODE = 'ro', OPTION X = 'y'". A null map gives "".
     */
    private String optionsToString() {
        StringBuilder sb = new StringBuilder();
        if (this.options != null) {
            Iterator<Map.Entry<String, String>> entries = options.entrySet()
                    .iterator();
            Map.Entry<String, String> entry;
            while (entries.hasNext()) {
                entry = entries.next();
                sb.append(" OPTION ");
                sb.append(entry.getKey().toUpperCase(Locale.ENGLISH));
                sb.append(" = '");
                sb.append(Util.doEscapeSimpleQuoted(entry.getValue()));
                sb.append("',");
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

}
