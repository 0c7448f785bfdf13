package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;

import java.util.List;
import java.util.Locale;

/**
 * Wrapper proxy exposes access at wrappers through an API independent from fed server.
 * 
 * This interface is used to expose a wrapper to the sql connector / metadata engine.
 * 
 * Wrapper proxy is also integrated to caching mecanism delivered in wrapper proxy repositories.
 *
 */
public interface WrapperProxy extends Proxy {
	
	/**
	 * Returns the connection to use within the given connection context.
	 * 
	 * @param connectionContext the context to extract connection from
	 * @return the {@link  WrapperProxyConnection} object
	 * @throws LeSelectException if such  a connection cannot be allocated
	 * @pre connection context is not null
	 */
	public WrapperProxyConnection getConnection(ConnectionContext connectionContext) throws LeSelectException;

	/**
	 * Release or recycle this connection.
	 * 
	 * The connection is not accessible once released.
	 * 
	 * @param conn the {@link  WrapperProxyConnection} object to release
	 */
	public void releaseConnection(WrapperProxyConnection conn);

	/**
	 * Return underlying wrapper configuration definition version (uid).
	 * 
	 * @return a definition version id
	 */
	public long getDefinitionVersion();

	/**
	 * Return underlying wrapper configuration properties version (uid).
	 * 
	 * @return a properties version id
	 */
	public long getPropertiesVersion();

	/**
	 * Return underlying wrapper configuration refresh version (uid).
	 * 
	 * @return a refresh version id
	 */
	public long getRefreshVersion();
	
	/**
	 * Returns the id of this wrapper proxy.
	 * 
	 * This is not the wrapper configuration ID, thus it cannot be used to some in the definition ...
	 * 
	 * @return the ID of this wrapper proxy
	 */
	public String getID();
	
	/**
	 * Suppose the wrapper proxy is currently passive and activates it to read informations.
	 * This methods allows to rebuild a {@link WrapperProxyConnectionInfo} instances from cache.
	 * 
	 * @return the {@link WrapperProxyConnectionInfo} from this wrapper connection
	 * @throws LeSelectException in case of cpp wrapper trouble
	 */
	public List<WrapperProxyConnectionInfo> getInfo() throws LeSelectException;
	
	/**
	 * Return wrapper property info array for the underlying wrapper translated in the desired locale.
	 * 
	 * @param locale the locale to use for translations
	 * @return an array of wrapper property info
	 * @throws LeSelectException thrown in case of wrapper error
	 */
	WrapperPropertyInfo[] getWrapperPropertyInfo(final Locale locale) throws LeSelectException;
}
