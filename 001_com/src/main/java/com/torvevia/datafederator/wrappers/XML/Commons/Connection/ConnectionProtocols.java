/*
 * Lowercase protocol names that connection settings can be compared against; the class holds only
 * these seven strings and no behaviour.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Connection;

public class ConnectionProtocols {
    public static final String WSPROTOCOL = "ws";

    public final static String FILEPROTOCOL = "file";

    public final static String TESTPROTOCOL = "test";

    public final static String HTTPPROTOCOL = "http";

    public final static String HTTPSPROTOCOL = "https";
    
    public final static String FTP_PROTOCOL = "ftp";

    public final static String SMB_PROTOCOL = "smb";

}
