package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.legacycore.Cacheable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Superclass to handle proxies.
 * 
 * The handling of proxies requires three methods: 
 * activate, removed, passivate. For this purpose a proxy can
 * implement as proxy cache, thus it is necessary to extend the cacheable
 * interface.
 * 
 *
 */
public interface Proxy extends Cacheable  {
    
	/**
	 * Get the wrapper reference for this proxy.
	 * @return the wrapper reference
	 */
	public WrapperReference getWrapperReference();

	/**
	 * Passivate the wrapper proxy (signal the proxy will not be used).<br>
	 * The call to passivate allows for proxies to be kept in cache.
	 * 
	 * It is usually done by additionnal activation if necessary.
	 */
	/*
     * @see com.torvevia.datafederator.server.legacycore.Cacheable#passivate()
     */
	public void passivate();
	
	/**
	 * Activate the wrapper proxy.
	 * @throws LeSelectException if underlying wrapper activation fails
	 */
	/*
     * @see com.torvevia.datafederator.server.legacycore.Cacheable#activate()
     */
	public void activate() throws LeSelectException;
	
	/**
	 * Notify the wrapper proxy it is removed.
	 * 
	 * Resources allocated to wrapper should be cleared.
	 */
	/*
     * @see com.torvevia.datafederator.server.legacycore.Cacheable#removed()
     */
	public void removed();	

}
