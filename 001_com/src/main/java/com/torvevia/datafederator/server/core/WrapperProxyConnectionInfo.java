package com.torvevia.datafederator.server.core;

/**
 * This interface groups informations to display about wrapper proxy connections
 * in server state screen.
 * 
 * The interface {@link WrapperProxyConnectionInfo} is actually similar with
 * {@link WrapperProxy} but with more informations exposed for monitoring.
 *
 */
public interface WrapperProxyConnectionInfo {

    /**
     * Get the wrapper proxy connection ID.
     * 
     * @return the wrapper proxy connection ID.
     */
    public String getID();
    
    /**
     * Get the wrapper reference.
     * 
     * @return the wrapper reference.
     */
    public WrapperReference getWrapperReference();
    
    /**
     * Get the reference count of this wrapper proxy connection.
     * 
     * @return the reference count of this wrapper proxy connection.
     */
    public int getReferenceCount();

    /**
     * Get the last access time of the wrapper proxy connection.
     * 
     * @return the last access time of the wrapper proxy connection.
     */
    public long getLastAccessTime();
}
