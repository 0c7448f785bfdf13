/*
 * Signals that reaching the server that holds the XML file failed; the factory method wraps the
 * underlying cause with the connection-failure code and a fixed message.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;

public class XMLConnectionException extends DataFederatorSourceDefinerException {
    
    static final String CONNECTION_FAILURE = "Connection to server failed:";

    protected XMLConnectionException(int i, String type, Throwable c) {
        super(i, type, c);
    }
    
    
    static XMLConnectionException createXMLConnectionException(final Throwable c) {
        return new XMLConnectionException(CODE_XML_CONNECTION_FAILURE, CONNECTION_FAILURE, c);
    }

}
