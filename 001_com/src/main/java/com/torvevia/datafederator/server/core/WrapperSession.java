package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;

/**
 * Interface implemented at a wrapper session level. 
 * 
 * A wrapper session represent an attached connection to a given
 * wrapper proxy.
 * 
 *
 */
public interface WrapperSession {

    /**
     * Computes an holds a wrapper connection.
     * 
     * If the connection is already allocated, returns it.
     * 
     * @return the connection if everything is fine
     * @throws LeSelectException in case of error
     */
    public WrapperConnection getConnection() throws LeSelectException;
    
    /**
     * Get a stored cookie for this session.
     * 
     * @param key the key to identify the cookie
     * @return the stored cookie
     * @throws LeSelectException in case of initialization error
     * @pre key != null
     */
    public WrapperCookie getConnectionCookie(String key) throws LeSelectException;
    
    /**
     * Store a cookie for this session.
     * 
     * @param key the key to identify the cookie
     * @pre key != null
     * @param cookie the cookie to store
     * @throws LeSelectException in case of initialization error
     */
    public void setConnectionCookie(String key, WrapperCookie cookie) throws LeSelectException; 

    /**
     * Get the key for this session. It is similar to the ID of the referenced wrapper. 
     * @return the WrapperReference ID
     */
    public String getID();
    
    /**
     * Return underlying wrapper configuration definition version (uid).
     * 
     * @return the wrapper definition version
     */
    public long getDefinitionVersion() ;

    /**
     * Return underlying wrapper configuration properties version (uid).
     * 
     * @return the wrapper properties version
     */
    public long getPropertiesVersion();

    /**
     * Return underlying wrapper configuration refresh version (uid).
     * 
     * @return the wrapper refresh version
     */
    public long getRefreshVersion();

    /**
	 * Get a key for this session. THis is not the key of the session, but the key of the wrapper reference.
	 * @return the wrapper reference
	 */
	public WrapperReference getWrapperReference();
    
    /**
     * Close the wrapper session.
     * 
     * This method is now used to close incoming connections.
     */
    public void close();
}
