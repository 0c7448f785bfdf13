/*
 * Gives wrappers the server services they need at startup: a credential service chosen by
 * configuration, function metadata, file lookup, integer ID generators and the local container
 * name. The credential service is created once per context by reflection in the constructor.
 * Construction fails with a wrapper manager exception if that class cannot be loaded or
 * instantiated. Each other accessor delegates, at call time, to a server singleton, a static
 * repository or the ID generator service.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.clustermanager.ClusterManagerException;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.BootstrapContextException;
import com.torvevia.datafederator.spi.wrapper.service.CredentialService;
import com.torvevia.datafederator.spi.wrapper.service.FunctionRepositoryService;
import com.torvevia.datafederator.spi.wrapper.service.UIDGenerator;
import com.torvevia.datafederator.spi.wrapper.service.UIDGeneratorService;

import java.io.File;

/**
 * Concrete implementation of a bootstrap context
 */
public class BootstrapContextImpl implements BootstrapContext
{

    /**
     * Install parameter whose value is the fully qualified name of the CredentialService class to
     * load.
     */
    private static final String P_CREDENTIAL_SERVICE = "core.credential.service";

    private CredentialService credentialService;

    private UIDGeneratorService uidService;

    public BootstrapContextImpl() throws LeSelectException
    {
        String theClassName = WrapperManagerInstallParameters.getInstance().getString(P_CREDENTIAL_SERVICE);
        try
        {
            // The class needs an accessible no-argument constructor; a class that loads but does
            // not implement CredentialService fails the cast with an unchecked ClassCastException,
            // which none of the catch blocks below handle.
            credentialService = (CredentialService) Class.forName(theClassName).newInstance();
        }
        catch (ClassNotFoundException anException)
        {
            throw WrapperManagerExceptionHelper.providerNotFound(theClassName);
        }
        catch (InstantiationException anException)
        {
            throw WrapperManagerExceptionHelper.couldNotInstantiateClass(theClassName);
        }
        catch (IllegalAccessException anException)
        {
            throw WrapperManagerExceptionHelper.illegalAccessInstantiatingClass(theClassName);
        }

        uidService = new DefaultUIDGeneratorService();
    }

    /**
     * Set before the constructor body runs, because Java runs field initializers first, so it is
     * ready even though it is declared after the constructor.
     */
    private FunctionRepositoryService functionRepositoryService = new FunctionRepositoryService()
    {
        public boolean isLocaleSensitive(String functionName)
        {
            return FunctionRepository.isLocaleSensitive(functionName);
        }

        public int getResultType(String functionName, int[] types)
        {
            return FunctionRepository.getResultType(functionName, types);
        }

        public boolean propagatesNull(String functionName)
        {
            return FunctionRepository.propagatesNull(functionName);
        }
    };

    public CredentialService getCredentialService()
    {
        return credentialService;
    }

    public FunctionRepositoryService getFunctionService()
    {
        return functionRepositoryService;
    }

    public File getFile(String filePath)
    {
        return StartupParameters.getInstance().getFile(filePath);
    }

    public UIDGenerator getUIDGenerator(int maxID)
    {
        // Each call builds a new generator with its own set of IDs, so IDs from two calls can
        // overlap.
        return uidService.getGenerator(maxID);
    }

    /**
     * Retrieves the container name from the cluster manager.
     * 
     * @return The name of the deploying container.
     */
    public String getContainerName() throws BootstrapContextException
    {
        try
        {
            return ClusterManager.getInstance().getLocalServerName();
        }
        catch (ClusterManagerException e)
        {
            // Turns the cluster manager failure into the exception type the wrapper API declares,
            // keeping the original as the message argument.
            throw BootstrapContextExceptionHelper.failedToRetrieveContainerName(e);
        }
    }
}
