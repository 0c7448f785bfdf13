/*
 * Builds ClusterManagerException instances for the cluster manager package, each tied to one
 * shared component and a message key looked up in that component's resources file. Every method
 * only returns the exception, so callers such as ClusterManager and ClusterModuleFactory decide
 * where to throw it. The overloads differ in whether a cause and message arguments are attached.
 */
package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.Constants;
import com.torvevia.datafederator.common.URLFormatException;
import com.torvevia.datafederator.spi.cluster.ClusterModuleException;

/**
 * Helper class factoring common <code>ClusterManagerException</code> creation methods.
 */
class ClusterManagerExceptionHelper {

	/**
	 * ClusterManagerInstallParameters also passes this component to InstallParameters, so install
	 * parameters and error messages share one owner, named from this package plus
	 * "clustermanager".
	 */
	protected static final Component COMPONENT = new Component(ClusterManagerExceptionHelper.class.getPackage(),
        "clustermanager");

	/**
	 * @param classname
	 * @return Exception
	 */
	static ClusterManagerException providerNotFound(String classname) {
		// ClusterModuleFactory raises this when Class.forName cannot load the configured provider;
		// the class name becomes the message argument.
		return new ClusterManagerException(COMPONENT, "PROVIDER_NOT_FOUND", classname);
	}

	/**
	 * @param classname
	 * @return Exception
	 */
	static ClusterManagerException couldNotInstantiateClass(String classname) {
		return new ClusterManagerException(COMPONENT, "COULD_NOT_INSTANTIATE_CLASS", classname);
	}

	/**
	 * @param classname
	 * @return Exception
	 */
	static ClusterManagerException illegalAccessInstantiatingClass(String classname) {
		return new ClusterManagerException(COMPONENT, "ILLEGAL_ACCESS_INSTANTIATING_CLASS", classname);
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException existingInstance() {
		// ClusterManager.createInstance throws this inside its own try block, so its catch wraps
		// it through createFailure, and callers receive INITIALIZATION_FAILURE with this as the
		// cause.
		return new ClusterManagerException(COMPONENT, "INSTANCE_ALREADY_CREATED", Constants.VOID_ARGUMENTS);
	}

	/**
	 * @param e
	 * @return Exception
	 */
	static ClusterManagerException createFailure(Exception e) {
		// Overload resolution picks the (Exception, Object) constructor, so e serves both as the
		// cause and as the single message argument.
		return new ClusterManagerException(COMPONENT, "INITIALIZATION_FAILURE", e, e);
	}

	/**
	 * @param cmd
	 * @return Exception
	 */
	static ClusterManagerException unknownInvalidateCommand(String cmd) {
		return new ClusterManagerException(COMPONENT, "UNKNOWN_INVALIDATE_COMMAND", cmd);
	}

	/**
	 * @param typeCode
	 * @return Exception
	 */
	static ClusterManagerException unknownEventType(String typeCode) {
		return new ClusterManagerException(COMPONENT, "UNKNOWN_EVENT_TYPE", typeCode);
	}

	/**
	 * @param cause
	 * @return Exception
	 */
	static ClusterManagerException listClusterServersFailure(ClusterModuleException cause) {
		// cascadeQuery raises this when the cluster module cannot list servers, so no server is
		// queried.
		return new ClusterManagerException(COMPONENT, "FAILED_TO_RETRIEVE_LIST_OF_CLUSTER_SERVERS", cause, cause);
	}

	/**
	 * @param cause
	 * @return Exception
	 */
	static ClusterManagerException failureToResolveLocalServerName(ClusterModuleException cause) {
		return new ClusterManagerException(COMPONENT, "FAILED_TO_RESOLVE_LOCAL_SERVER_NAME", cause, cause);
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException missingEventType() {
		// Only the key is set, with no message arguments; the missing-field methods below follow
		// the same pattern.
		return new ClusterManagerException(COMPONENT, "MISSING_EVENT_TYPE");
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException missingConnectorID() {
		return new ClusterManagerException(COMPONENT, "MISSING_CONNECTOR_ID");
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException missingConnectorName() {
		return new ClusterManagerException(COMPONENT, "MISSING_CONNECTOR_NAME");
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException missingConnectorDefinitionVersion() {
		return new ClusterManagerException(COMPONENT, "MISSING_CONNECTOR_DEFINITION_VERSION");
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException missingConnectorPropertyVersion() {
		return new ClusterManagerException(COMPONENT, "MISSING_CONNECTOR_PROPERTY_VERSION");
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException missingConnectorRefreshVersion() {
		return new ClusterManagerException(COMPONENT, "MISSING_CONNECTOR_REFRESH_VERSION");
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException missingStatisticsVersion() {
		return new ClusterManagerException(COMPONENT, "MISSING_STATISTICS_VERSION");
	}

	/**
	 * @return Exception
	 */
	static ClusterManagerException missingParametersVersion() {
		return new ClusterManagerException(COMPONENT, "MISSING_PARAMETERS_VERSION");
	}

	/**
	 * @param url
	 * @param e
	 * @return Exception
	 */
	static ClusterManagerException wrongURL(String url, URLFormatException e) {
		// cascadeQuery does not catch this exception, so one malformed server URL ends the whole
		// cascade instead of producing a per-server holder.
		return new ClusterManagerException(COMPONENT, "WRONG_URL", e, url);
	}

	/**
	 * @param e
	 * @return Exception
	 */
	static ClusterManagerException clusterModuleException(ClusterModuleException e) {
		// ClusterModuleFactory raises this when init on a freshly instantiated provider fails.
		return new ClusterManagerException(COMPONENT, "CLUSTER_MODULE_REPORTED_EXCEPTION", e, e);
	}
}
