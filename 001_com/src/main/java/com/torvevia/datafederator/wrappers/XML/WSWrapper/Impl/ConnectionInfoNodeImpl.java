package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Connection.Impl.ReadOnlyConnectionInfoNodeImpl;

/**
 * Connection information of a WSDL or SERVICE node of a web service definition. Same as
 * ReadOnlyConnectionInfoNodeImpl, but protocol comes before port in the constructor.
 */
public class ConnectionInfoNodeImpl extends ReadOnlyConnectionInfoNodeImpl {

    public ConnectionInfoNodeImpl(String host, String protocol, String port, String username,
            String password, String dataPath, String dataPattern, String query, String fragment,
            int timeout, boolean isWSICompliant, String dataEncoding, String ntlmDomain,
            String httpProxyServer, int httpProxyPort) {
        // Port and protocol swap places here to match the superclass order (host, port, protocol).
        // Keep that in mind when changing the arguments.
        super(host, port, protocol, username, password, dataPath, dataPattern, query, fragment,
                timeout, isWSICompliant, dataEncoding, ntlmDomain, httpProxyServer, httpProxyPort);
    }
}
