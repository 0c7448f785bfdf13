package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.legacycore.Cacheable;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;

/**
 * Wrapper proxy connection implement the bridge between wrapper connection and cacheable interface.
 * 
 *
 */
public interface WrapperProxyConnection extends Cacheable, WrapperConnection {

	/**
	 * Getter for wrapper proxy set at creation time.
	 * 
	 * @return the {@link WrapperProxy}
	 */
	public WrapperProxy getWrapperProxy();

	/**
	 * Getter for {@link ConnectionContext} used for wrapper connection.
	 * 
	 * In order to find a corresponding wrapper connection the connection context must be the same
	 * (username / password).
	 * 
	 * @return the {@link ConnectionContext} used for wrapper connection
	 */
	public ConnectionContext getConnectionContext();

	/**
	 * Set a new cookie in the wrapper connection.
	 * 
	 * This cookie is a way to associate an object to a wrapper connection. It is usually
	 * a key to some other object stored somewhere, or the object itself.
	 * Typically the cookie is :
	 * <ul>
	 * <li>allocated on demand by some wrapper connection,</li>
	 * <li>identified by a key,</li>
	 * <li>not wrapper related,</li>
	 * </ul>
	 * 
	 * @param key the key identifier for the created cookie
	 * @param cookie an hande to some allocated resource
	 */
	public void setWrapperCookie(String key, WrapperCookie cookie);
	
	/**
	 * Get the wrapper cookie associated to the given key.
	 * 
	 * @param key the identifier ( key ) the cookie was saved with
	 * @return the cookie or null if such a cookie does not exist
	 */
	public WrapperCookie getWrapperCookie(String key);
	
}
