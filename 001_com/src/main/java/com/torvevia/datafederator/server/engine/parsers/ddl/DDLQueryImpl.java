/*
 * Holds one parsed DDLNode together with the user it came with and passes execution straight to
 * the node. After execution it builds a cluster event from the state the node recorded. For
 * connector nodes, that state is the WrapperInfo that ConnectorNode.execute stores.
 * getClusterEvent should therefore be called after execute: before it, a connector node has no
 * info and the method returns null. Parameter nodes supply a parameters version instead.
 */
package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.clustermanager.ClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterEventFactory;
import com.torvevia.datafederator.server.engine.DDLQuery;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.server.wrappermanager.WrapperInfo;

/**
 * Default implementation of a {@link DDLQuery}.
 */
public class DDLQueryImpl implements DDLQuery {

    /**
     * The node representing the parsed query.
     */
    private DDLNode node;

    /**
     * The current user.
     */
    private User currentUser;

    /**
     * Creates a query node.
     * 
     * @param node
     *            the node corresponding to the query
     * @param currentUser
     *            the current user
     */
    public DDLQueryImpl(final DDLNode node, final User currentUser) {
        this.node = node;
        this.currentUser = currentUser;
    }

    /**
     * {@inheritDoc DDLQuery#getDDLNode()}
     */
    public DDLNode getDDLNode() {
        return node;
    }

    /**
     * {@inheritDoc DDLQuery#execute(ServerQueryContext)}
     */
    public LSResultSet execute(final ServerQueryContext ctx)
            throws LeSelectException {
        // ConnectorNode.execute resets its stored connector info and then sets it from the wrapper
        // manager's result; getClusterEvent reads that info afterwards.
        return node.execute(ctx);
    }

    /**
     * {@inheritDoc DDLQuery#getClusterEvent()}
     */
    public ClusterEvent getClusterEvent() {
        // Only connector and parameter nodes produce events; any other node, such as an
        // AlterSessionNode, falls through to the final null.
        if (this.node instanceof ConnectorNode) {
            final ConnectorNode node = (ConnectorNode) this.node;
            final WrapperInfo connectorInfo = node.getConnectorInfo();

            // The info is null if execute has not run yet, or if the wrapper manager returned
            // null, as a DROP can, in which case the node reports an invalid connector.
            if (connectorInfo == null) {
                return null;
            }

            // CREATE has no case and reaches the default, so creating a connector emits no event
            // even though its info is set.
            switch (node.getOperation()) {
            case ALTER:
                return ClusterEventFactory.createAlterConnectorEvent(
                        connectorInfo.getID(),
                        connectorInfo.getDefinitionVersion(),
                        connectorInfo.getPropertiesVersion(),
                        connectorInfo.getRefreshVersion());

            case DROP:
                return ClusterEventFactory.createDropConnectorEvent(connectorInfo
                        .getID());

            case RENAME:
                return ClusterEventFactory.createRenameConnectorEvent(
                        connectorInfo.getID(),
                        connectorInfo.getName());

            case REFRESH:
                return ClusterEventFactory.createRefreshConnectorEvent(
                        connectorInfo.getID(),
                        connectorInfo.getDefinitionVersion(),
                        connectorInfo.getPropertiesVersion(),
                        connectorInfo.getRefreshVersion());

            // RESET and ALTER_PROPERTIES share the change-properties event, which carries the same
            // ID and three version numbers as the ALTER and REFRESH events.
            case RESET:
                // fall through
            case ALTER_PROPERTIES:
                return ClusterEventFactory
                        .createChangeConnectorPropertiesEvent(connectorInfo
                                .getID(), connectorInfo.getDefinitionVersion(),
                                connectorInfo.getPropertiesVersion(),
                                connectorInfo.getRefreshVersion());

            default:
                return null;
            }
        } else if (this.node instanceof ParameterNode) {
            // A parameter node always yields an event, whether or not it has been executed, built
            // from the version it reports.
            final ParameterNode node = (ParameterNode) this.node;
            return ClusterEventFactory.createChangeParametersEvent(node
                    .getParametersVersion());
        }

        return null;
    }
}
