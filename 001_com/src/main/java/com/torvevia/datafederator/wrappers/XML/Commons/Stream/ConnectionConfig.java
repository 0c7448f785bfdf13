/*
 * Turns the connection attributes of an InfoNode into validated settings for a remote file source,
 * and offers path helpers keyed on the protocol. The constructor checks PROTOCOL against smb, ftp,
 * http and ws ignoring case, requires HOST, optionally decrypts PASSWORD, and parses an optional
 * PORT, throwing XMLException on each failure. The path helpers read the stored protocol, so they
 * need an instance built from an InfoNode.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.wrappers.PrintableEncrypt;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

public class ConnectionConfig {
    private String protocol;
    private String username;
    private String password;
    private String host;
    /**
     * -1 means no PORT was given; stream lists such as FtpFileInputStreamList then keep their own
     * default port.
     */
    private int port = -1;

    /**
     * Leaves every field unset and protocol null, so the protocol-based helpers cannot be used on
     * such an instance.
     */
    public ConnectionConfig() {
    }

    public ConnectionConfig(
        InfoNode connectionInfoNode)
        throws XMLException {
        String strProtocol =
            connectionInfoNode.getAttributeValue("PROTOCOL"
            );

        if (strProtocol != null) {
            if ((!strProtocol.equalsIgnoreCase("smb"))
                        && (!strProtocol.equalsIgnoreCase("ftp"))
                        && (!strProtocol.equalsIgnoreCase("http"))
                        && (!strProtocol.equalsIgnoreCase("ws"))
                    ) {
                throw XMLExceptionFactory.errorUnsupportedProtocol(strProtocol);
            }

            // Stored with its original case, so later comparisons also ignore case.
            protocol = strProtocol;
        } else {
            throw XMLExceptionFactory.errorMissingProtocol();
        }

        username =
            connectionInfoNode.getAttributeValue("USERNAME"
            );
        password =
            connectionInfoNode.getAttributeValue("PASSWORD"
            );

        String encryptPasswordBool =
            connectionInfoNode.getAttributeValue("ISPASSWORDENCRYPTED"
            );

        // Decryption runs only when a password exists and ISPASSWORDENCRYPTED is true or yes in
        // any case; a value that fails to decrypt is kept as the plain password.
        if (password != null && encryptPasswordBool!=null && 
        		(encryptPasswordBool.equalsIgnoreCase("true") || encryptPasswordBool.equalsIgnoreCase("yes")))
            {
        	try {
        		password = PrintableEncrypt.decrypt(password);
        	}catch(IllegalArgumentException e) {
        		//not decryptable, keep the password as given
        	}
        }

        String strHost =
            connectionInfoNode.getAttributeValue("HOST"
            );

        if (strHost != null) {
            host = strHost;
        } else {
            throw XMLExceptionFactory.errorHostMissing();
        }

        String sPort =
            connectionInfoNode.getAttributeValue("PORT"
            );

        // A missing or empty PORT keeps -1; for example 8021 becomes 8021, while abc raises a
        // number-format XMLException.
        if ((sPort != null) && (sPort.length() > 0)) {
            try {
                port = Integer.parseInt(sPort);
            } catch (NumberFormatException e) {
                throw XMLExceptionFactory.errorNumberFormat(String.valueOf(
                        sPort));
            }
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Joins directory and file name with the separator of the protocol: smb gives dir\a.xml, ftp
     * and http give dir/a.xml; ws or any other protocol yields null.
     */
    public String getAbsolutePath(String filepath, String filename) {
        if (protocol.equalsIgnoreCase("smb")) {
            return filepath + "\\" + filename;
        } else if (protocol.equalsIgnoreCase("ftp")) {
            return filepath + "/" + filename;
        } else if (protocol.equalsIgnoreCase("http")) {
            return filepath + "/" + filename;
        } else {
            return null;
        }
    }

    /**
     * Converts a path written with backslash separators into the
     * 'protocol specific' format.
     */
    public String getProtocolSpecificPath(String path) {
        // Every branch replaces backslashes with '/', so a\b becomes a/b whatever the protocol.
        if (protocol.equalsIgnoreCase("smb")) {
            return path.replace('\\', '/');
        } else if (protocol.equalsIgnoreCase("ftp")) {
            return path.replace('\\', '/');
        } else if (protocol.equalsIgnoreCase("http")) {
            return path.replace('\\', '/');
        } else {
            return path.replace('\\', '/');
        }
    }

    public char getProtocolSpecificSeparator() {
        // Each branch returns '/', matching the output of getProtocolSpecificPath.
        if (protocol.equalsIgnoreCase("smb")) {
            return '/';
        } else if (protocol.equalsIgnoreCase("ftp")) {
            return '/';
        } else if (protocol.equalsIgnoreCase("http")) {
            return '/';
        } else {
            return '/';
        }
    }
}
