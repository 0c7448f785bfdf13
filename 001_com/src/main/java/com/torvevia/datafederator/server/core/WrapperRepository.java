package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Wrapper definition repository.
 *
 */
public interface WrapperRepository {

    /**
     * Get a read-only view of this repository content.
     * 
     * @return a read-only view of this repository content
     * @throws LeSelectException in case of error
     */
    public Iterator<WrapperReference> getWrapperReferences() throws LeSelectException;
    
    /**
     * Get wrapper reference by ID in the repository if such a reference exists.
     * @param id ID of the wrapper reference
     * @return the wrapper reference, or null if it doesn't exist
     * @throws LeSelectException in case of error
     */
    public WrapperReference getWrapperReference(String id) throws LeSelectException;
    
    /**
     * Create a wrapper in the repository. 
     * Throws an exception if a wrapper with the same ID already exists.
     * 
     * Note that the definition given to this method can be different from
     * the definition returned on subsequent getDefinition calls as the proxy can implement 
     * self-refresh.
     * 
     * 
     * @param reference the wrapper reference
     * @param definition all the clauses following "CREATE WRCONF xxx <definition>"
     * @param options options the wrapper properties associated with this wrapper = link from csv option "PROPERTIES_ID"
     * @return the wrapper configuration of the newly created wrapper
     * @throws LeSelectException in case of error
     * @pre reference != null
     * @pre definition != null
     * @pre options != null
     * @post the wrapper definition is present and the wrapper configuration is usable
     * @post all parameters valid or NOT stored is SQLException is thrown
     */
    public WrapperConfiguration create(WrapperReference reference, String definition, Map<String, String> options) 
        throws LeSelectException;
    
    /**
     * Modify the definition of an existing wrapper, remove the current proxy without cleaning active connection 
     * and return a new instance of the wrapper configuration.
     * This does not refresh the wrapper metadata
     * 
     * @param reference the wrapper reference
     * @param definition all the clauses following "ALTER WRCONF"
     * @return the wrapper configuration of the newly created wrapper 
     * @throws LeSelectException in case of error
     * @pre reference != null
     * @pre definition != null
     * @pre That the wrapper definition exists
     * @pre There are no active connections using this wrapper
     * @post The wrapper definition has been modified
     * @post The wrapper configuration is usable
     * @post The next change to reload the wrapper proxy causes the proxy to change in the corresponding wrresources entries
     * @post The wrapper gets modified only if the definition is not overridden by the
     * old properties
     */    
    public WrapperConfiguration alter(WrapperReference reference, String definition) 
        throws LeSelectException;

    /**
     * Refresh wrapper configuration (proxy and definition) by removing cached elements like metadata.
     * 
     * @param reference the wrapper reference
     * @return a similar WrapperConfiguration instance with a newer refresh version
     * @throws LeSelectException in case of error
     * @pre reference != null
     * @pre That the wrapper definition exists
     * @post The wrapper definition has been revalidated with an associated wrapper configuration
     * @post This does not cause the up-dating of the proxies for the wrapper resources
     */    
    public WrapperConfiguration refresh(WrapperReference reference) 
    throws LeSelectException;
    
    /**
     * Modify the ID of an existing wrapper, but does not modify resources 
     * SYSTRGET links and does not invalidate the existing proxy.
     * 
     * @param reference the wrapper reference
     * @param newReference the new wrapper reference
     * @return the wrapper configuration of the newly created wrapper
     * @throws LeSelectException in case of error
     * @pre reference != null
     * @pre That the wrapper definition exists
     * @post The wrapper definition has been modified
     * @post The wrapper wrapper configuration is usable
     */    
    public WrapperConfiguration rename(WrapperReference reference, WrapperReference newReference) throws LeSelectException;

    /**
     * Drop a wrapper from a repository.
     * 
     * @param reference the wrapper reference
     * @return the wrapper configuration of the dropped wrapper
     * @throws LeSelectException in case of error, including the case where the wrapper doesn't exist
     * @pre reference != null
     * @post all parameters valid or NONE stored is SQLException is thrown
     * @post the wrapper definition has been removed
     * @post any corresponding proxies in the proxy cache have been removed
     */
    public WrapperConfiguration drop(WrapperReference reference) throws LeSelectException;
    
    /**
     * Return the associated wrapper configuration. The comments from the wrapper are returned separately instead.
     * 
     * @param reference the wrapper reference
     * @return the wrapper configuration
     * @throws LeSelectException in case of error
     * @pre reference != null
     * @post the result configuration object is returned
     */
    public WrapperConfiguration getWrapperConfiguration(final WrapperReference reference) throws LeSelectException;

    /**
     * Returns the name of the wrapper included in the syntax of the given repository options.
     * 
     * @param options the repository options including the wrapper ID (with the USE syntaxt)
     * @return the ID of the wrapper
     * @throws LeSelectException in case of error
     */
    public String getWrapperNameFromRepositoryOptions(final String options) throws LeSelectException;

	/**
	 * Retrieves wrapper definitions, comments and properties for all references given as argument.
	 * 
	 * @param refs the wrapper references to get definition and properties for
	 * @return a Map&lt;WrapperReference, WrapperConfiguration&gt; containing configurations for given references ; never null
	 * @throws LeSelectException in case of error
	 */
	Map<WrapperReference, WrapperConfiguration> getWrapperReferenceConfigurationMap(List<WrapperReference> refs) throws LeSelectException;

    /**
     * Return the modification date for a wrapper.
     * 
     * @param reference the wrapper reference
     * @return the modification time
     * @throws LeSelectException in case of error
     * @pre reference != null
     * @post wrapper existence and parameters validity are not checked
     * @return the modification time in a long (ms time value)
     */
    public Long getWrapperModificationTime(WrapperReference reference) throws LeSelectException;
    
    /**
     * Set the properties associated with this wrapper.
     * 
     * @param reference the wrapper reference
     * @param properties the new wrapper properties
     * @return the new configuration for the wrapper
     * @throws LeSelectException in case of error
     * @pre reference != null
     * @pre properties != null
     */
    public WrapperConfiguration setProperties(WrapperReference reference, Properties properties) throws LeSelectException;
    
    /**
     * Returns true if this repository contains some properties associated with this wrapper.
     * 
     * @param reference the wrapper reference
     * @return true if properties are available
     * @throws LeSelectException in case of error
     */
    public boolean containsProperties(WrapperReference reference) throws LeSelectException;

    /**
     * Shut down this repository i.e release any opened resources.
     */
    public void shutdown();
}
