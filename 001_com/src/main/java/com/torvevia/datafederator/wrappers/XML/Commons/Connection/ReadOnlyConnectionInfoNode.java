package com.torvevia.datafederator.wrappers.XML.Commons.Connection;

/**
 * Provides read only access to the GENERAL connection information pieces. That
 * is, they hold regardless of the protocol used (host name and path).
 * 
 */
public interface ReadOnlyConnectionInfoNode {

	/**
	 * 
	 * @return server host
	 */
	public String getHost();

	/**
	 * 
	 * @return protocol
	 */
	public String getProtocol();

	/**
	 * 
	 * @return user name for the connection
	 */
	public String getUsername();

	/**
	 * 
	 * @return password for the connection
	 */
	public String getPassword();

	/**
	 * 
	 * @return ntlm domain for the connection
	 */
	public String getNTLMDomain();
	
	/**
	 * 
	 * @return path to the file or directory relative to the
	 *         server and protocol
	 */
	public String getPath();

	/**
	 * 
	 * @return file pattern or specific file to process
	 */
	public String getFile();

	/**
	 * 
	 * @return query attribute
	 */
	public String getQuery();

	/**
	 * 
	 * @return fragment attribute
	 */
	public String getFragment();

	/**
	 * 
	 * @return port
	 */
	public String getPort();

	/**
	 * 
	 * @return timeout for the connection
	 */
	public int getHTTPConnectionTimeout();

	/**
	 * 
	 * @return value of WSI compliant option
	 */
	public boolean isWSICompliant();

	/**
	 * 
	 * @return value of data encoding option
	 */
	public String getDataEncoding();

	/**
	 * 
	 * @return HTTP proxy server
	 */
	public String getHttpProxyServer();

	
	/**
	 * 
	 * @return HTTP proxy port
	 */
	public int getHttpProxyPort();
}
