/*
 * Signals connector configuration problems for connection-server sources. Callers obtain instances
 * through three static factories. Each one looks up a localized message by its key constant
 * through Messages and fills in the given arguments, so every key must exist in the message
 * bundle. The constructor is package-private, so instances can only be created from within this
 * package.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.Messages;

public class ConnectorConfigurationException extends DataFederatorSourceDefinerException {

    private static final long serialVersionUID = 1L;

    private static final String CANNOT_BUILD_WRAPPER_DEFINITION = "ConnectorConfigurationException.CANNOT_BUILD_WRAPPER_DEFINITION"; //$NON-NLS-1$

    static final String CONFIGURATION_NOT_SUPPORTED = "ConnectorConfigurationException.CONFIGURATION_NOT_SUPPORTED"; //$NON-NLS-1$

    static final String CONNECTION_PARAMETERS_NOT_SET = "ConnectorConfigurationException.CONNECTION_PARAMETERS_NOT_SET"; //$NON-NLS-1$

    ConnectorConfigurationException(String message) {
        super(message);
    }

    static ConnectorConfigurationException createCannotBuildWrapperDefinition(String reason) {
        String message = Messages.getString(CANNOT_BUILD_WRAPPER_DEFINITION, ConnectorConfigurationException.class,
                reason);
        return new ConnectorConfigurationException(message);
    }

    /**
     * The message receives the network layer first and then the database, in that argument order.
     */
    static ConnectorConfigurationException createConfigurationNotSupported(String networkLayer, String database) {
        String message = Messages.getString(CONFIGURATION_NOT_SUPPORTED, ConnectorConfigurationException.class,
                networkLayer, database);
        return new ConnectorConfigurationException(message);
    }

    /**
     * This message takes no arguments.
     */
    static ConnectorConfigurationException createConnectionParametersNotSet() {
        String message = Messages.getString(CONNECTION_PARAMETERS_NOT_SET, ConnectorConfigurationException.class);
        return new ConnectorConfigurationException(message);
    }
}
