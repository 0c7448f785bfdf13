package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.spi.cluster.ClusterModule;
import com.torvevia.datafederator.spi.cluster.ClusterModuleException;

import java.util.Properties;

/**
 * 
 * Create a cluster module provider instance given the provider class name. The provider class name is read from the install
 * property {@link #P_PROVIDER_CLUSTER}.
 * 
 * 
 * @see ClusterModule.
 * 
 */
public class ClusterModuleFactory {

    /**
     * Cluster module provider class name property name.
     */
    public static final String P_PROVIDER_CLUSTER = "com.torvevia.datafederator.server.clustermanager.provider";

    /**
     * Given the provider class, this method dynamically instantiates an object of that class.
     * 
     * @param defaultConnectionProperties
     *            default properties for site access
     * @return an existing {@link ClusterModule} instance, never null
     * @throws ClusterManagerException -
     *             if the cluster module provider could not be found, instantiated or initialized
     */
    public static ClusterModule getClusterModule(Properties defaultConnectionProperties) throws ClusterManagerException {
        ClusterModule clusterModule;
        // get the class name for the provider
        final String theClassName = ClusterManagerInstallParameters.getInstance().getString(P_PROVIDER_CLUSTER);

        // instantiate it
        try {
            // The provider is loaded by name at runtime; a missing or null property fails here.
            final Class<?> theClass = Class.forName(theClassName);
            // A public no-argument constructor is needed; errors thrown by that constructor itself
            // are not caught by the handlers below.
            clusterModule = (ClusterModule) theClass.newInstance();
        } catch (final ClassNotFoundException anException) {
            // Each reflection failure is reported with the class name only; the original exception
            // is not chained.
            throw ClusterManagerExceptionHelper.providerNotFound(theClassName);
        } catch (final InstantiationException anException) {
            throw ClusterManagerExceptionHelper.couldNotInstantiateClass(theClassName);
        } catch (final IllegalAccessException anException) {
            throw ClusterManagerExceptionHelper.illegalAccessInstantiatingClass(theClassName);
        }

        try {
            // The module gets the prefix-stripped default site properties before it is returned,
            // so callers always receive an initialized module.
            clusterModule.init(defaultConnectionProperties);
        } catch (ClusterModuleException e) {
            throw ClusterManagerExceptionHelper.clusterModuleException(e);
        }

        return clusterModule;
    }

}
