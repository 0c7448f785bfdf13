/*
 * Turns the connector definition into a single FileBrowser and hands it to each connection it
 * creates. The server is read from the first CONNECTION element of the parameters through
 * ConnectionConfig. Connections and their statements reach the browser through getFileBrowser, so
 * they all share one browser.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser.FileBrowser;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.ConnectionConfig;

import java.util.Locale;

/**
 * A file browser connector: PARAMETERS/CONNECTION[protocol ftp|smb, host, port, username,
 * password, isPasswordEncrypted] names the server to browse.
 */
public class FileBrowserWrapper implements Wrapper {

    /**
     * Built once in the constructor and shared by every connection and statement of this wrapper;
     * FileBrowser keeps no session, so sharing it keeps no connection open.
     */
    private FileBrowser fileBrowser;

    FileBrowserWrapper(InfoNode parameters) throws WrapperException {
        // Null parameters are handled like a definition without any CONNECTION element.
        InfoNodeEnumeration connections = (parameters == null) ? null : parameters.getElements("CONNECTION");
        if (connections == null || !connections.hasMoreElements()) {
            throw new WrapperException("FileBrowserWrapper: no Connection element in the connector definition");
        }
        // Only the first CONNECTION element is read; any further ones are ignored.
        ConnectionConfig cc = new ConnectionConfig(connections.nextElement());
        fileBrowser = new FileBrowser(cc.getProtocol(), cc.getHost(), cc.getPort(), cc.getUsername(), cc.getPassword());
    }

    FileBrowser getFileBrowser() {
        return fileBrowser;
    }

    public WrapperConnection getConnection(WrapperPrincipal principal) throws WrapperException {
        // The principal is not used; every connection browses with the credentials of the
        // connector definition.
        return new FileBrowserWrapperConnection(this);
    }

    public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale) throws WrapperException {
        return new WrapperPropertyInfo[0];
    }

    /**
     * Nothing is released here, because the wrapper keeps no open server session.
     */
    public void close() {
    }
}
