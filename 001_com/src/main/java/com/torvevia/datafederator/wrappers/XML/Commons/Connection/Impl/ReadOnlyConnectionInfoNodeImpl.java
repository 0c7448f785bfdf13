/*
 * Holder of the general connection settings (host, port, protocol, credentials, path and file
 * pattern), plus the HTTP timeout, WSI flag, data encoding, NTLM domain and proxy. Every value is
 * set once in a constructor, and each getter returns its field unchanged. The ConnectionConfig
 * constructor fills host, port, protocol and credentials from the config and delegates to the full
 * constructor with query, fragment and NTLM domain left null.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Connection.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ReadOnlyConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.ConnectionConfig;

/**
 * Holds and provides access to the GENERAL connection information pieces. That
 * is, they hold regardless of the protocol used (host name and path).
 * 
 */
public class ReadOnlyConnectionInfoNodeImpl implements ReadOnlyConnectionInfoNode {

    /**
     * Directory or path part of the location, returned by getPath.
     */
    private String dataPath;

    /**
     * File name or pattern to process, returned by getFile rather than by a getter of its own
     * name.
     */
    private String dataPattern;

    /**
     * Null when built from a ConnectionConfig.
     */
    private String fragment;

    private String host;

    private String password;

    private String port;

    private String protocol;

    private String username;

    /**
     * Null when built from a ConnectionConfig.
     */
    private String query;
    
    private String dataEncoding;

    /**
     * Stored as given, with no range check.
     */
    private int    httpConnectionTimeout;

    private String httpProxyServer;
 
    /**
     * Stored as given and read together with httpProxyServer.
     */
    private int    httpProxyPort;
 
    private boolean isWSICompliant;

    /**
     * Null when built from a ConnectionConfig.
     */
    private String ntlmDomain;
    
    /**
     * 
     * @param cc
     *        connection config
     * @param dataPath
     *        path to data processing
     * @param dataPattern
     *        pattern of file to grab
     */
    public ReadOnlyConnectionInfoNodeImpl(ConnectionConfig cc,
                                          String dataPath,
                                          String dataPattern,
                                          int timeout,
                                          boolean isWSICompliant,
                                          String dataEncoding,
                                          String httpProxyServer,
                                          int httpProxyPort) {
        // Chains to the full constructor. The port from cc is turned into text through Integer, so
        // 8080 becomes "8080", and query, fragment and NTLM domain are passed as null. A null cc
        // throws NullPointerException here.
        this(cc.getHost(), new Integer(cc.getPort()).toString(), cc.getProtocol(), cc.getUsername(), cc.getPassword(),
                dataPath, dataPattern, null, null, timeout, isWSICompliant, dataEncoding, null, 
                httpProxyServer,
                httpProxyPort);
    }

    /**
     * 
     * @param host
     *        server host name
     * @param port
     *        port used
     * @param protocol
     *        protocol used
     * @param username
     *        name for connection
     * @param password
     *        password for connection
     * @param dataPath
     *        path where data lives
     * @param dataPattern
     *        pattern of file
     * @param query
     *        query attribute
     * @param fragment
     *        fragment attribute
     */
    public ReadOnlyConnectionInfoNodeImpl(String host,
                                          String port,
                                          String protocol,
                                          String username,
                                          String password,
                                          String dataPath,
                                          String dataPattern,
                                          String query,
                                          String fragment,
                                          int timeout,
                                          boolean isWSICompliant,
                                          String dataEncoding,
                                          String ntlmDomain,
                                          String httpProxyServer,
                                          int httpProxyPort
                                          ) {
        // Every argument is stored as given, with no null or range checks, so each getter returns
        // whatever the caller supplied, including null.
        this.password = password;
        this.fragment = fragment;
        this.host = host;
        this.password = password;
        this.port = port;
        this.protocol = protocol;
        this.username = username;
        this.query = query;
        this.dataPath = dataPath;
        this.dataPattern = dataPattern;
        this.httpConnectionTimeout = timeout;
        this.isWSICompliant = isWSICompliant;
        this.dataEncoding = dataEncoding;
        this.ntlmDomain = ntlmDomain;
        this.httpProxyServer = httpProxyServer;
        this.httpProxyPort = httpProxyPort;
    }

    public String getFile() {
        // The stored file pattern is exposed under the name getFile.
        return dataPattern;
    }

    public String getFragment() {
        return fragment;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public String getPath() {
        return dataPath;
    }

    public String getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getQuery() {
        return query;
    }

    public String getUsername() {
        return username;
    }

    public int getHTTPConnectionTimeout() {
        return httpConnectionTimeout;
    }

    public boolean isWSICompliant() {
        return isWSICompliant;
    }

    public String getDataEncoding() {
        return dataEncoding;
    }

    public String getNTLMDomain() {
        return ntlmDomain;
    }
 
    public String getHttpProxyServer() {
       return httpProxyServer;
    }
 
 
    public int getHttpProxyPort() {
       return httpProxyPort;
    }
}
