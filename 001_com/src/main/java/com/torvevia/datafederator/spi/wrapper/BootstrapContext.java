package com.torvevia.datafederator.spi.wrapper;

import com.torvevia.datafederator.spi.wrapper.service.CredentialService;
import com.torvevia.datafederator.spi.wrapper.service.FunctionRepositoryService;
import com.torvevia.datafederator.spi.wrapper.service.UIDGenerator;

import java.io.File;

/**
 * This interface provides an access from wrapper to services and metadata
 * provided by the container(Subserver) where it is deployed.
 *
 */
public interface BootstrapContext {
    /**
     * Get the credential service.
     */
    public CredentialService getCredentialService();

    /**
     * Get a file in a format provided by container.
     *
     * @param name name of the file
     *
     * @return File on success. null on failure
     */
    public File getFile(String name);

    /**
     * Get the function service
     */
    public FunctionRepositoryService getFunctionService();

	/**
	 * The meaning of the flag bits is defined by the container that supplies this context.
	 */
	public UIDGenerator getUIDGenerator(int flags);
	
	/**
	 * Unlike the other accessors, this one can fail and signals that with a checked exception.
	 */
	public String getContainerName() throws BootstrapContextException;
}
